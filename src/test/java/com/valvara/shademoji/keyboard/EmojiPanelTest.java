/*
 * Robolectric tests of the keyboard's emoji panel, built on KeyboardTestHost. Before each test a
 * content provider is registered under the "media" authority and the switch key opens the panel.
 * Tests tap emoji views found by their tag strings. They then check the recent list in
 * Preferences, the rows the provider took, the files written under external storage, and the
 * toasts shown.
 */
package com.valvara.shademoji.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valvara.shademoji.R;
import com.valvara.shademoji.gifplay.GifMovieView;
import com.valvara.shademoji.model.GlobalConstants;
import com.valvara.shademoji.model.GlobalScope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest extends KeyboardTestHost {
    /**
     * The toast text expected after an image is inserted, when no app is in front to receive it.
     */
    private static final String CANNOT_SEND = "Cannot send image to this application! Application does not support image streaming.";

    private MediaStoreStandIn mediaStore;

    @Before
    public void openEmojiPanel() {
        // It is registered before the panel opens so every insert from a tapped emoji reaches it.
        // Its rows field records inserts, and its full flag makes it refuse them.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        tapTag("switch_to_emoji");
    }

    private View view(int id) {
        return keyboard.findViewById(id);
    }

    private ViewGroup emojis() {
        return keyboard.findViewById(R.id.rltEmojiContent);
    }

    /**
     * Category bar entries are found by tag: "-1" leads back to the letters, "0" is the recent
     * list and "1" is the first emoji category.
     */
    private View category(String tag) {
        return view(R.id.rltEmojiCategories).findViewWithTag(tag);
    }

    /**
     * Gives the drawable resource the image was created from, which tells the active category icon
     * from the idle one.
     */
    private int iconOf(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private ArrayList<String> recent() {
        return GlobalScope.preferences.getListString(GlobalConstants.sFavoriteEmojis);
    }

    private File saveFolder() {
        // The folder that saved emoji files are expected to land in.
        return new File(Environment.getExternalStorageDirectory(), "Pictures/OviMoji");
    }

    @Test
    public void switchKeyOpensCategoryOneAndTheBarLeadsBackToTheKeyboard() {
        assertEquals(View.VISIBLE, view(R.id.rltEmoji).getVisibility());
        // The panel opens on category 1, which shows 67 emojis, and only category 1's icon is the
        // active one.
        assertEquals(67, emojis().getChildCount());
        assertEquals(3, ((ViewGroup) view(R.id.rltEmojiCategories)).getChildCount());
        assertEquals(R.drawable.btn_category_icon_1, iconOf(category("-1")));
        assertEquals(R.drawable.btn_category_icon0, iconOf(category("0")));
        assertEquals(R.drawable.btn_category_icon_actived1, iconOf(category("1")));

        // The "-1" entry hides the panel and makes the letter keys reachable again.
        tap(category("-1"));
        assertEquals(View.GONE, view(R.id.rltEmoji).getVisibility());
        assertNotNull(key("Q"));
    }

    @Test
    public void recentCategoryShowsUsedEmojisNewestFirst() {
        // Tapping 1002, 1000 and then 1002 again stores each tag once. The repeat of 1002 makes it
        // the newest, so the recent view lists 1002 first and 1000 second, two entries in all.
        tapTag("1002");
        tapTag("1000");
        tapTag("1002");
        tap(category("0"));

        assertEquals(R.drawable.btn_category_icon_actived0, iconOf(category("0")));
        assertEquals(2, emojis().getChildCount());
        assertEquals("1002", emojis().getChildAt(0).getTag());
        assertEquals("1000", emojis().getChildAt(1).getTag());
    }

    @Test
    public void recentListKeepsAtMost75() {
        // Fills the recent list with the 75 tags 1001 to 1075, oldest first.
        ArrayList<String> full = new ArrayList<String>();
        for (int i = 0; i < 75; i++) {
            full.add("" + (1001 + i));
        }
        GlobalScope.preferences.putListString(GlobalConstants.sFavoriteEmojis, full);

        // When the list already holds 75, an unseen tag is not added and the size stays 75.
        tapTag("1000");
        assertEquals(75, recent().size());
        assertFalse(recent().contains("1000"));

        // A tag already in a full list moves to the newest end, index 74, and the size still stays
        // 75.
        tapTag("1001");
        assertEquals(75, recent().size());
        assertEquals("1001", recent().get(74));
    }

    @Test
    public void tappedPngGoesIntoMediaStoreAndNeedsAnAppInFrontToBeSent() {
        // A PNG tap inserts one row and then shows the toast, because the test window is not an
        // app that takes images.
        tapTag("1000");
        assertEquals(1, mediaStore.rows.size());
        assertEquals(CANNOT_SEND, ShadowToast.getTextOfLatestToast());

        // When the provider refuses the insert, nothing is shown: the toast count stays at 1 and
        // the row count stays at 1.
        mediaStore.full = true;
        tapTag("1001");
        assertEquals("a PNG the store refuses is not sent", 1, ShadowToast.shownToastCount());
        assertEquals(1, mediaStore.rows.size());
    }

    @Test
    public void tappedGifIsSavedReplacingTheLastSaveAndScanned() throws InterruptedException {
        // Tag 1004 is drawn as an animated GifMovieView rather than an image.
        View gif = withTag("1004");
        assertTrue(gif instanceof GifMovieView);

        tap(gif);
        String first = GlobalScope.preferences.getLastSavedFileName();
        assertEquals(saveFolder().getAbsolutePath(), new File(first).getParent());
        assertTrue(first.endsWith(".gif") && new File(first).length() > 0);
        // Registers a row for the first file's path so the test can check that the next save
        // removes it.
        mediaStore.scanned(first);
        // Lets the clock move on before the second save, whose path must differ from the first.
        Thread.sleep(5);

        tap(gif);
        String second = GlobalScope.preferences.getLastSavedFileName();
        assertNotEquals(first, second);
        assertTrue(new File(second).exists());
        // After the second save, the provider row of the first save is gone and the new path was
        // sent to the media scanner.
        assertFalse("the row of the save before is removed", mediaStore.hasRowFor(first));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(second));
        assertEquals(CANNOT_SEND, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizeButtonsSwitchTogetherAndStayAcrossARestart() {
        // Turning one size button on relabels its twin at the same time.
        tap(view(R.id.btnSizeOnOff));
        assertEquals("SIZE/ON", ((Button) view(R.id.btnSizeOnOff2)).getText().toString());

        // A fresh input view reads the saved switch, so both buttons still show ON, and a later
        // tap turns both off.
        showKeyboard();
        assertEquals("SIZE/ON", ((Button) view(R.id.btnSizeOnOff)).getText().toString());
        assertEquals("SIZE/ON", ((Button) view(R.id.btnSizeOnOff2)).getText().toString());

        tapTag("switch_to_emoji");
        tap(view(R.id.btnSizeOnOff));
        assertEquals("SIZE/OFF", ((Button) view(R.id.btnSizeOnOff)).getText().toString());
        assertEquals("SIZE/OFF", ((Button) view(R.id.btnSizeOnOff2)).getText().toString());
    }

    @Test
    public void sizePanelSizesTheEmojiAndSendsItSaved() {
        tap(view(R.id.btnSizeOnOff));
        // With sizing on, an emoji tap opens the size panel with a preview and inserts nothing
        // yet.
        tapTag("1000");
        View panel = view(R.id.rltSizeAdministrator);
        ImageView result = (ImageView) view(R.id.imvResult);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(result.getDrawable());
        assertEquals(0, mediaStore.rows.size());

        SeekBar seekBar = (SeekBar) view(R.id.seekBarSize);
        // Progress 0 gives the preview the minimum_emoji_size dimension in pixels, and the maximum
        // progress gives full_emoji_size.
        seekBar.setProgress(0);
        assertEquals((int) keyboard.getResources().getDimension(R.dimen.minimum_emoji_size), result.getLayoutParams().width);
        seekBar.setProgress(seekBar.getMax());
        assertEquals((int) keyboard.getResources().getDimension(R.dimen.full_emoji_size), result.getLayoutParams().width);

        // A category tap while the panel is open is ignored, so category 1's 67 emojis remain.
        tap(category("0"));
        assertEquals("category taps wait for the panel", 67, emojis().getChildCount());

        // Send hides the panel and saves a PNG whose decoded width equals the preview width, then
        // inserts it and shows the toast.
        tap(view(R.id.btnSend));
        assertEquals(View.GONE, panel.getVisibility());
        String saved = GlobalScope.preferences.getLastSavedFileName();
        assertEquals(saveFolder().getAbsolutePath(), new File(saved).getParent());
        assertTrue(saved.endsWith(".png") && new File(saved).length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, bounds);
        assertEquals("the file holds the emoji at the chosen size", result.getLayoutParams().width, bounds.outWidth);
        assertEquals(CANNOT_SEND, ShadowToast.getTextOfLatestToast());

        // The close button hides the panel without sending anything.
        tapTag("1001");
        tap(view(R.id.imvClose));
        assertEquals(View.GONE, panel.getVisibility());

        // The seek bar position is saved, so a fresh view opens at the maximum that was last set.
        showKeyboard();
        assertEquals(seekBar.getMax(), ((SeekBar) view(R.id.seekBarSize)).getProgress());
    }

    @Test
    public void longPressOpensTheVariantStripAndATapSendsOneOrSizesIt() {
        View strip = view(R.id.rltExtendedEmojiView);
        ViewGroup variants = (ViewGroup) view(R.id.rltExtendedEmojis);

        // An emoji without variants ignores a long press and leaves the strip hidden.
        withTag("1001").performLongClick();
        assertEquals("no variants, no strip", View.GONE, strip.getVisibility());

        // Tag 1000 has four variants, and each variant view's tag is the asset path of its image.
        withTag("1000").performLongClick();
        idle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(4, variants.getChildCount());
        assertEquals("chefmojis/chefmoji1_1_3.png", variants.getChildAt(3).getTag());

        // Tapping a variant hides the strip and sends that image like a normal tap, with one
        // insert and the toast.
        tap(variants.getChildAt(2));
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(1, mediaStore.rows.size());
        assertEquals(CANNOT_SEND, ShadowToast.getTextOfLatestToast());

        withTag("1006").performLongClick();
        idle();
        assertEquals(3, variants.getChildCount());
        // Tapping the background behind the strip closes it without sending.
        tap(view(R.id.txvExtendedBackground));
        assertEquals(View.GONE, strip.getVisibility());

        // With sizing on, a variant tap opens the size panel instead of inserting, so the row
        // count stays 1.
        tap(view(R.id.btnSizeOnOff));
        withTag("1000").performLongClick();
        idle();
        tap(variants.getChildAt(1));
        assertEquals(View.VISIBLE, view(R.id.rltSizeAdministrator).getVisibility());
        assertEquals(1, mediaStore.rows.size());
    }
}
