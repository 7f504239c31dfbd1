/*
 * Callback through which the keyboard view passes typed text to its host.
 */
package com.valvara.shademoji.keyboard;

/**
 * Receives the text of each key or button that types.
 */
public interface OnCharacterEnteredListener {
    void characterEntered(String character);
}
