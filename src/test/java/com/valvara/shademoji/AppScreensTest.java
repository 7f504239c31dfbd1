/*
 * Robolectric tests of the app screens: the launcher, the settings screen and the tutorial. Tests
 * build each screen with Robolectric and tap views with synthetic touch events. They read the
 * Intent a screen tried to start, which Robolectric records instead of launching. openSettings
 * walks from the launcher, so the settings screen is built from the exact Intent the launcher
 * sends.
 */
package com.valvara.shademoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /** Presses and lifts on the view, as the screens' touch listeners expect. */
    private static void tap(View v) {
        // Down and up share the point (5, 5) and are 50 ms apart. The screens' listeners act on
        // ACTION_UP, so both events are needed.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Running the main looper's queued work lets posted effects finish before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity) {
        // Each call takes the next recorded Intent off the queue, so a second call gives the
        // following one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean hasFlags(Intent intent, int flags) {
        // Every bit in flags must be set: for CLEAR_TOP | SINGLE_TOP, an Intent with only
        // CLEAR_TOP fails.
        return (intent.getFlags() & flags) == flags;
    }

    /** The Intent that the settings screen sends for a row. */
    private static Intent rowOpens(int rowId) {
        // Each call builds a fresh launcher and settings screen, so rows can be tested one after
        // another without leftover state.
        SettingActivity settings = openSettings();
        tap(settings.findViewById(rowId));
        return next(settings);
    }

    private static SettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.btnSettings));
        return Robolectric.buildActivity(SettingActivity.class, next(main)).setup().get();
    }

    @Test
    public void launcherButtonOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.btnSettings));
        assertEquals(SettingActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void settingsRowTitlesUseTheGridFont() {
        TextView title = openSettings().findViewById(R.id.txvTermsy);
        // Checks that the row title's typeface was loaded from the font asset path.
        assertEquals("fonts/Enter-The-Grid.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void rateOpensTheStoreAndTheWebListingWithoutAStoreApp() {
        // Activity checking is off at first, so nothing fails to resolve and the row's first
        // Intent, the store-scheme link, is recorded.
        assertEquals("market://details?id=com.valvara.ovimoji", rowOpens(R.id.rltRate).getDataString());

        // With checking on, starting an Intent that no activity handles fails. Registering a
        // browser activity for http VIEW intents then makes the recorded Intent the web listing
        // that the screen falls back to.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.valvara.ovimoji", rowOpens(R.id.rltRate).getDataString());
    }

    @Test
    public void contactUsOpensTheEmailChooserOrSaysThereIsNoEmailApp() {
        // The row sends a chooser whose EXTRA_INTENT holds the SENDTO email Intent with its
        // address and subject.
        Intent chooser = rowOpens(R.id.rltContactUs);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@app-support.example", email.getDataString());
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checking on and no email app registered, the screen shows a toast instead of
        // starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rowOpens(R.id.rltContactUs);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageRowsOpenTheirPages() {
        assertEquals("http://www.company-home.example", rowOpens(R.id.rltFollowMuva).getDataString());
        assertEquals("http://www.legal-pages.example/privacy.html", rowOpens(R.id.rltPrivacyPolicy).getDataString());
        assertEquals("http://www.legal-pages.example/terms.html", rowOpens(R.id.rltTerms).getDataString());
    }

    @Test
    public void installOpensTheTutorialOverSettings() {
        // The tutorial opens on top of settings, and settings must not finish, so going back
        // returns to it.
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.rltInstall));
        assertEquals(AboutActivity.class.getName(), next(settings).getComponent().getClassName());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void shareOpensTheShareChooserWithTheText() {
        Intent chooser = rowOpens(R.id.rltShare);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the listing id is checked inside the share text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.valvara.ovimoji"));
    }

    @Test
    public void settingsCloseButtonGoesToTheLauncher() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.txvCloseSetting));
        Intent launcher = next(settings);
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // Both flags are required so the existing launcher below is reused and not stacked again.
        assertTrue("the launcher below is brought back, not started again", hasFlags(launcher, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(settings.isFinishing());
    }

    /**
     * Feeds a horizontal swipe at y = 300 straight into the activity's onTouchEvent, not through a
     * view: down at fromX, a move halfway, and up at toX 20 ms after the down. 300 to 100 swipes
     * left, and 100 to 300 swipes right.
     */
    private static void fling(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Scans the six page dots and gives the index of the one drawn from dot_actived, or -1 if
     * none. It fails if two are active.
     */
    private static int activeDot(AboutActivity about) {
        int[] dots = {R.id.imvDot1, R.id.imvDot2, R.id.imvDot3, R.id.imvDot4, R.id.imvDot5, R.id.imvDot6};
        int active = -1;
        for (int i = 0; i < dots.length; i++) {
            ImageView dot = about.findViewById(dots[i]);
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_actived) {
                assertEquals("one active dot", -1, active);
                active = i;
            }
        }
        return active;
    }

    @Test
    public void tutorialFlingsBetweenTheSixPagesAndStopsAtBothEnds() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ViewFlipper flipper = about.findViewById(R.id.viewFlipperInstruction);

        // A right swipe on the first page has no earlier page, so page 0 stays shown.
        fling(about, 100, 300);
        assertEquals(0, flipper.getDisplayedChild());
        // Six left swipes from page 0 show pages 1 to 5, and the sixth stays on 5: for page = 6,
        // min(6, 5) is 5. The active dot follows the shown page each time.
        for (int page = 1; page <= 6; page++) {
            fling(about, 300, 100);
            assertEquals(Math.min(page, 5), flipper.getDisplayedChild());
            assertEquals(Math.min(page, 5), activeDot(about));
        }
        // The last page is an ImageView that must have an image loaded.
        assertTrue(((ImageView) flipper.getChildAt(5)).getDrawable() != null);

        // A right swipe from the last page goes back one, to page 4.
        fling(about, 100, 300);
        assertEquals(4, flipper.getDisplayedChild());
        assertEquals(4, activeDot(about));
    }

    @Test
    public void tutorialCloseButtonGoesToSettings() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tap(about.findViewById(R.id.imvCloseAbout));
        Intent settings = next(about);
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Both flags are required so the existing settings screen below is reused; the tutorial
        // finishes itself.
        assertTrue("the settings below are brought back, not started again", hasFlags(settings, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(about.isFinishing());
    }
}
