/*
 * Input method service whose input view is the inflated keyboard layout. It wires the view's two
 * callbacks to the current InputConnection: typed text is committed at the cursor, and each
 * backspace call deletes one character before the cursor. Both callbacks fetch the connection when
 * they are called, because it changes as fields gain and lose focus, and they do nothing while no
 * connection is bound.
 */
package com.valvara.shademoji.keyboard;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.valvara.shademoji.R;

/**
 * The input method: shows InputBoardView and writes what it types into the focused field.
 */
public class InputBoardService extends InputMethodService {

    @Override
    public View onCreateInputView() {
        // The cast requires the root of R.layout.keyboard to be an InputBoardView.
        InputBoardView inputView = (InputBoardView) getLayoutInflater().inflate(R.layout.keyboard, null);

        inputView.setOnCharacterEnteredListener(new OnCharacterEnteredListener() {
            @Override
            public void characterEntered(String character) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    // A cursor position of 1 leaves the cursor just after the committed text, so
                    // repeated keys append in order.
                    ic.commitText(character, 1);
                }
            }
        });
        inputView.setOnBackspacePressedListener(new OnBackspacePressedListener() {
            @Override
            public void backspacePressed(boolean isLongPressed) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    // isLongPressed is not used: a held key deletes by calling this once per
                    // character, one before the cursor and none after.
                    ic.deleteSurroundingText(1, 0);
                }
            }
        });

        return inputView;
    }
}
