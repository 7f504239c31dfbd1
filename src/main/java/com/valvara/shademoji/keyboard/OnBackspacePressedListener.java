/*
 * Callback through which the keyboard view reports backspace deletes to its host.
 */
package com.valvara.shademoji.keyboard;

/**
 * Receives each delete from the backspace keys, one call per character to delete.
 */
public interface OnBackspacePressedListener {
    void backspacePressed(boolean isLongPressed);
}
