/*
 * Base class that runs the keyboard the way the system would, inside Robolectric. Before each test
 * it creates the service, binds an EditText's input connection through the service's InputMethod
 * interface, and shows a freshly inflated input view as a window's content. Subclasses then touch
 * keys through the window's decor view and read what the service committed from the field.
 */
package com.valvara.shademoji.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvara.shademoji.R;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the keyboard service, binds a text field as its input connection and shows the service's
 * input view in a window, as the system does.
 */
public abstract class KeyboardTestHost {
    protected InputBoardService service;
    protected Activity window;
    protected EditText field;
    protected ViewGroup keyboard;

    @Before
    public void startKeyboard() {
        // The service is only created. The InputMethod interface's bindInput is what makes
        // getCurrentInputConnection give the field's connection, so commits from the keyboard land
        // in the field.
        service = Robolectric.buildService(InputBoardService.class).create().get();
        window = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(window);
        InputMethod inputMethod = (InputMethod) service.onCreateInputMethodInterface();
        inputMethod.bindInput(new InputBinding(field.onCreateInputConnection(new EditorInfo()), null, 0, 0));
        showKeyboard();
    }

    /** Shows a new input view from the service, as after a restart of the keyboard. */
    protected void showKeyboard() {
        // Every call inflates a new view and replaces the old one, so tests must look views up
        // again after it and not keep earlier references.
        keyboard = (ViewGroup) service.onCreateInputView();
        window.setContentView(keyboard);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String typed() {
        return field.getText().toString();
    }

    protected View withTag(String tag) {
        return keyboard.findViewWithTag(tag);
    }

    /** The key labelled so on the shown layout; its popup, which has the same label, comes after it. */
    protected TextView key(String label) {
        // Only direct children of the letter area are searched, and the first Button with exactly
        // that label wins, which is the key because its popup comes after it. It gives null when
        // the shown layout has no such key, and tests use that to tell which layout or case is
        // shown.
        ViewGroup keys = keyboard.findViewById(R.id.rltQWERTY);
        for (int i = 0; i < keys.getChildCount(); i++) {
            View child = keys.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /** Sends a touch to the window at x, 5 inside the view, as a finger would. */
    protected void touch(View v, int action, float x) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Window coordinates come from the view's position plus x, and 5 down. A negative x such
        // as -500 lands left of the view, so the touch can end outside it.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + 5, 0);
        // Dispatching from the decor view runs normal hit testing, so the view under the point
        // gets the event just as a real touch would.
        window.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses and lifts inside the view, then lets the window lay out what changed. */
    protected void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5);
        touch(v, MotionEvent.ACTION_UP, 5);
        idle();
    }

    protected void tapTag(String tag) {
        tap(withTag(tag));
    }
}
