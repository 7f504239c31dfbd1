/*
 * Robolectric tests that type through the keyboard and check the field's text. They cover letter
 * popups, shift and caps lock, layout switching, space and return, the delayed period or comma
 * key, backspace repeat, and the emoji panel's delete, share and globe buttons. Some keys depend
 * on real elapsed time: double taps within 300 ms and a backspace repeat timer. So these tests mix
 * real sleeps with idling the looper and first warm up the layout code so timing stays within
 * those windows.
 */
package com.valvara.shademoji.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.valvara.shademoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTypingTest extends KeyboardTestHost {

    /**
     * Moves the looper's clock forward by ms and runs the messages that fall due, such as the
     * delayed period.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clicks the two keys one right after the other, with no touch or layout pass between, so a
     * busy machine cannot stretch a quick double tap; the shift and ".," keys act on click.
     */
    private void clickAtOnce(String firstTag, String secondTag) {
        withTag(firstTag).performClick();
        withTag(secondTag).performClick();
        idle();
    }

    /**
     * Switches to the digits and back until a rebuild of the letters takes under 100 ms, at most
     * 50 times: in a new JVM the layout code runs interpreted at first, and one rebuild can take
     * longer than the 300 ms of a double tap.
     */
    private void warmUpLayouts() {
        for (int i = 0; i < 50; i++) {
            withTag("123").performClick();
            long start = System.currentTimeMillis();
            withTag("ABC").performClick();
            if (System.currentTimeMillis() - start < 100) {
                break;
            }
        }
        idle();
    }

    /** Idles the main looper until the text is at most that long, for up to ten seconds. */
    private void waitForLength(int length) throws InterruptedException {
        // Real sleeps are used here because the repeat is timed by the real clock, which the
        // looper's idle alone does not move.
        long until = System.currentTimeMillis() + 10_000;
        while (typed().length() > length && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Waits 200 ms for a repeat already under way, reads the length, then checks that it stays
     * the same for 500 ms more (about ten timer periods); gives that length.
     */
    private int lengthOnceStopped(String message) throws InterruptedException {
        // The first wait lets a repeat that is already running finish, so the reading taken after
        // it is the stopped length.
        Thread.sleep(200);
        idle();
        int left = typed().length();
        Thread.sleep(500);
        idle();
        assertEquals(message, left, typed().length());
        return left;
    }

    @Test
    public void letterKeyTypesItsLetterAndShowsItsPopupWhileHeld() {
        assertTrue(keyboard instanceof InputBoardView);
        View q = key("Q");
        ViewGroup keys = keyboard.findViewById(R.id.rltQWERTY);
        // The popup is the sibling right after the key, as the key helper's rule says.
        View popup = keys.getChildAt(keys.indexOfChild(q) + 1);

        touch(q, MotionEvent.ACTION_DOWN, 5);
        assertEquals(View.VISIBLE, popup.getVisibility());
        touch(q, MotionEvent.ACTION_UP, 5);
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals("Q", typed());
    }

    @Test
    public void shiftGivesOneCapitalAndADoubleTapLocksCaps() throws InterruptedException {
        // The letters start with one-shot shift, so Q is a capital and the layout then falls back
        // to lowercase, where a "w" key exists.
        tap(key("Q"));
        assertNotNull("one-shot shift ends after a letter", key("w"));

        // From normal, one shift tap shifts the next letter only, giving W.
        tapTag("shift.1");
        tap(key("W"));
        warmUpLayouts();
        // Waiting over 300 ms keeps the earlier shift tap from pairing with the next one as a
        // double tap.
        Thread.sleep(310);

        // Two shift clicks in a row, normal then shifted, lock caps: E and R are capitals and the
        // key becomes shift.2.
        clickAtOnce("shift.1", "shift.0");
        tap(key("E"));
        tap(key("R"));
        assertNotNull("caps lock stays after letters", withTag("shift.2"));
        Thread.sleep(310);

        // After another pause, one tap on the locked key goes back to normal, so t is lowercase
        // and the text is QWERt.
        tapTag("shift.2");
        tap(key("t"));
        assertEquals("QWERt", typed());
    }

    @Test
    public void layoutKeysSwitchBetweenLettersDigitsAndSigns() {
        tap(key("Q"));
        tapTag("123");
        tap(key("1"));
        tapTag("#+=");
        tap(key("€"));
        tapTag("ABC");
        tap(key("a"));
        assertEquals("Q1€a", typed());
    }

    @Test
    public void oneShotShiftOnTheDigitsLayoutReturnsToLowercaseLetters() {
        // The one-shot shift from start is still on while on the digits, so "?" ends it and
        // returns to the lowercase letters, with no "1" key left.
        tapTag("123");
        tap(key("?"));
        assertEquals("?", typed());
        assertNotNull(key("q"));
        assertNull(key("1"));
    }

    @Test
    public void spaceAndReturnTypeOnlyWhenLiftedOnTheKey() {
        tap(key("Q"));
        tapTag(" ");
        tapTag("\n");
        View space = withTag(" ");
        // A lift 500 pixels left of the space key types nothing, so only the earlier Q, space and
        // return appear.
        touch(space, MotionEvent.ACTION_DOWN, 5);
        touch(space, MotionEvent.ACTION_UP, -500);
        assertEquals("Q \n", typed());
    }

    @Test
    public void periodKeyTypesAPeriodLaterAndACommaOnADoubleTap() throws InterruptedException {
        // The ".," key waits 300 ms for a second tap before typing, so nothing appears until
        // idleFor runs the delayed period.
        tapTag(".,");
        assertEquals("", typed());
        idleFor(300);
        assertEquals(".", typed());
        // The 260 ms gap keeps the next pair apart from this tap. The double click then adds a
        // comma, giving ".,".
        Thread.sleep(260);

        clickAtOnce(".,", ".,");
        idleFor(300);
        assertEquals(".,", typed());
    }

    @Test
    public void backspaceDeletesOnPressAndRepeatsWhileHeld() throws InterruptedException {
        // 104 letters with the cursor at the end give the delete room to repeat for well over a
        // second.
        field.setText("abcdefghijklmnopqrstuvwxyz".repeat(4));
        int len = typed().length();
        field.setSelection(len);

        // Each layout has its own backspace key, and each tap deletes exactly one character, 3 in
        // all.
        tapTag("backspace");
        tapTag("123");
        tapTag("backspace");
        tapTag("#+=");
        tapTag("backspace");
        assertEquals(len - 3, typed().length());

        View backspace = withTag("backspace");
        // The press deletes one character at once, before any repeat starts.
        touch(backspace, MotionEvent.ACTION_DOWN, 5);
        assertEquals(len - 4, typed().length());
        idleFor(1000);
        // A hold must reach at least two more deletes, len - 6, within ten seconds. Lifting must
        // then stop the repeat with text left over.
        waitForLength(len - 6);
        touch(backspace, MotionEvent.ACTION_UP, 5);
        assertTrue("held backspace repeats", typed().length() <= len - 6);
        int left = lengthOnceStopped("lifting stops the repeat");
        assertTrue(left > 0);

        touch(backspace, MotionEvent.ACTION_DOWN, 5);
        idleFor(1000);
        waitForLength(left - 3);
        // A cancel must stop the repeat just as a lift does.
        touch(backspace, MotionEvent.ACTION_CANCEL, 5);
        assertTrue(lengthOnceStopped("a cancelled hold stops the repeat") > 0);
    }

    @Test
    public void emojiPanelDeleteKeyDeletes() {
        field.setText("ab");
        field.setSelection(2);
        tapTag("switch_to_emoji");
        // The panel's delete removes the one character before the cursor, so "ab" becomes "a".
        tap(keyboard.findViewById(R.id.imvDelete));
        assertEquals("a", typed());
    }

    @Test
    public void shareButtonTypesTheShareText() {
        tapTag("switch_to_emoji");
        tap(keyboard.findViewById(R.id.btnShare));
        // Only the opening words of the share text are checked.
        assertTrue(typed().startsWith("You need to get the OviMoji app"));
    }

    /** Stands in for the system's input-method picker, which this host does not have. */
    @Implements(InputMethodManager.class)
    public static class PickerRecorder extends ShadowInputMethodManager {
        /**
         * Static, so the test reads it from the shadow class after the tap.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    @Test
    @Config(shadows = PickerRecorder.class)
    public void globeOpensTheInputMethodPicker() {
        // The globe button sits on the emoji panel, so the panel is opened first.
        tapTag("switch_to_emoji");
        tap(keyboard.findViewById(R.id.imvGlobe));
        assertTrue(PickerRecorder.shown);
    }
}
