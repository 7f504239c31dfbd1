/*
 * Builds and drives a custom keyboard panel with two modes: a letter, number and symbol keyboard
 * drawn key by key in code, and a scrolling emoji picker with category buttons, a recent list and
 * long-press variants. onFinishInflate loads preferences, the theme and the variant counts, finds
 * the inflated child views, then shows whichever mode is visible. loadQWERTYView and loadEmojiView
 * each clear all three containers and rebuild their mode from shared fields such as nQWERTY,
 * nShiftStatus and nCurrentEmojiCategory. Typed text and backspaces leave only through the two
 * listener interfaces set from outside, and those must be set before keys are touched. A tapped
 * emoji is either shown on a resize panel, or saved to shared storage and sent with ACTION_SEND to
 * the foreground app when that app accepts it.
 */
package com.valvara.shademoji.keyboard;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvara.shademoji.R;
import com.valvara.shademoji.gifplay.GifMovieView;
import com.valvara.shademoji.model.GlobalConstants;
import com.valvara.shademoji.model.GlobalScope;
import com.valvara.shademoji.model.KeyboardTheme;
import com.valvara.shademoji.model.Preferences;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keys are placed by absolute margins inside RelativeLayout containers. Each visible key is a
 * transparent button stacked over a separately added view that draws the key face.
 */
public class InputBoardView extends RelativeLayout {
    /**
     * Receives every typed string, including whole strings such as the share message. It is never
     * null-checked, so it must be set before the first key, emoji or share tap.
     */
    private OnCharacterEnteredListener mOnCharacterEnteredListener;
    /**
     * Called once on each backspace press and once on each repeat tick. It is also never
     * null-checked.
     */
    private OnBackspacePressedListener mOnBackspacePressedListener;

    /**
     * Asset path of the emoji shown on the size panel. tappedEmoji sets it, and sendAdjustedEmoji
     * copies that asset before overwriting the copy with the resized bitmap.
     */
    private String currentFileAsset;
    /**
     * The value is kept while the letter keyboard is showing, so the emoji switch key reopens the
     * category that was last shown.
     */
    private int nCurrentEmojiCategory = 1; //0 - frequently used, 1,2,3,.... - categorized

    private HorizontalScrollView hscvEmojiContent, hscvEmojiCategories;
    private ImageView imvDelete;
    private ImageView imvPreview, imvResult, imvGlobe, imvClose;
    public ImageButton btnBackspaceKey;
    private ImageButton btnShift;
    private RelativeLayout rltEmoji, rltQWERTY,
            rltSizeAdministrator, rltEmojiContent, rltEmojiCategories,
            rltExtendedEmojiView, rltExtendedEmojis;

    private TextView txvExtendedBackground;
    private SeekBar seekBarSize;
    private Button btnSizeOnOff, btnSizeOnOff2, btnSend, btnShare;

    private int nQWERTY; //0:QWERTY, 1:NUMBER, 2:SIGN,
    /**
     * State 0 is a one-shot shift: the key listeners set it back to 1 after one character, space
     * or newline.
     */
    private int nShiftStatus; // 0:shifted, 1:normal, 2:caplocked

    public KeyboardTheme theme;

    /**
     * Pixel spacing that setKeyLayoutParameters fills in before each keyboard build. fLeftPadding
     * also serves as the bottom padding when key height is derived.
     */
    private int fTopPadding, fLeftPadding, fVerticalSpace, fHorizontalSpace;

    /**
     * Time in ms of the previous shift tap, kept only in memory. It starts at 0, so the first tap
     * can never count as a double tap.
     */
    private long lastClickedShiftKeyTimeStamp = 0;

    /**
     * Popup preview buttons, one per character key. Index n belongs to the key tagged n, because
     * loadQWERTYView restarts this list and nthKeyTag together, and the two grow in step.
     */
    private ArrayList<Button> arrPopupKeys;

    private Context inputViewContext;
    /**
     * Next tag for a character key. Tags are stored as decimal strings and parsed back in
     * touchListenerForQWERTYKeys.
     */
    private int nthKeyTag;

    /**
     * Entry n is the number of emojis in category n. Entry 0 stands for the recent view, which is
     * filled from preferences and not counted here.
     */
    private Integer[] arrCategoryCounts;

    /**
     * The key is CATEGORY_DIVIDOR * category + the one-based emoji number, and the value is how
     * many numbered variant files exist. Emojis without variants have no entry.
     */
    private HashMap<Integer, Integer> mapVariantCounts = new HashMap<>();

    public InputBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        arrCategoryCounts = new Integer[]{0, 67};

        this.inputViewContext = context;
    }

    /**
     * Fills mapVariantCounts from the variant files shipped beside each emoji:
     * chefmoji{category}_{n}_{k}.png for k = 1, 2, ... in a row.
     */
    private void loadVariantCounts() {
        try {
            // The asset folder is listed once, and the counting below only checks names against
            // this list.
            List<String> arrFiles = Arrays.asList(inputViewContext.getAssets().list("chefmojis"));
            // Categories are numbered from 1, matching arrCategoryCounts. Every category up to
            // nEmojiCategories needs an entry in that array.
            for (int nCategory = 1; nCategory <= GlobalScope.nEmojiCategories; nCategory++) {
                for (int n = 1; n <= arrCategoryCounts[nCategory]; n++) {
                    int nVariants = 0;
                    // Counts consecutive numbered variants and stops at the first gap. Example:
                    // files _1, _2 and _4 give 2, and _4 is never reached.
                    while (arrFiles.contains("chefmoji" + nCategory + "_" + n + "_" + (nVariants + 1) + ".png")) {
                        nVariants++;
                    }
                    if (nVariants > 0) {
                        // The emoji number n is one-based here, unlike the zero-based index in
                        // emoji cell tags, so longClickListenerForEmojiKey adds one before its
                        // lookup.
                        mapVariantCounts.put(GlobalScope.CATEGORY_DIVIDOR * nCategory + n, nVariants);
                    }
                }
            }
        } catch (IOException e) {
            // If listing fails, the map stays empty and no emoji opens a variant strip.
            e.printStackTrace();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Preferences are created before arrangeUIComponents, because that method reads the size
        // switch state and the saved size from them.
        GlobalScope.preferences = new Preferences(inputViewContext.getApplicationContext());
        // The theme must exist before any keyboard is built, since every key reads its colors,
        // font sizes and image names from it.
        theme = new KeyboardTheme();
        loadVariantCounts();
        arrangeUIComponents();
        // Runs last, after the views have been found and the preferences loaded.
        switchKeyboard();

    }

    /**
     * Looks up the inflated child views by id and wires their listeners. Each id looked up here
     * must exist in the layout, or the calls that follow on that view throw.
     */
    private void arrangeUIComponents() {
        rltQWERTY = findViewById(R.id.rltQWERTY);

        rltEmoji = findViewById(R.id.rltEmoji);
        rltSizeAdministrator = findViewById(R.id.rltSizeAdministrator);

        rltEmojiContent = findViewById(R.id.rltEmojiContent);
        rltEmojiCategories = findViewById(R.id.rltEmojiCategories);

        rltExtendedEmojiView = findViewById(R.id.rltExtendedEmojiView);
        rltExtendedEmojis = findViewById(R.id.rltExtendedEmojis);

        imvGlobe = findViewById(R.id.imvGlobe);
        imvDelete = findViewById(R.id.imvDelete);
        imvClose = findViewById(R.id.imvClose);
        imvResult = findViewById(R.id.imvResult);
        imvPreview = findViewById(R.id.imvPreview);



        btnSizeOnOff = findViewById(R.id.btnSizeOnOff);
        btnSizeOnOff2 = findViewById(R.id.btnSizeOnOff2);
        btnSend = findViewById(R.id.btnSend);
        btnShare = findViewById(R.id.btnShare);



        hscvEmojiContent = findViewById(R.id.hscvEmojiContent);
        hscvEmojiCategories = findViewById(R.id.hscvEmojiCategories);

        hscvEmojiContent.setHorizontalScrollBarEnabled(false);
        hscvEmojiCategories.setHorizontalScrollBarEnabled(false);

        // These views act on ACTION_UP through touchListenerForButtons, which dispatches by view
        // id in arrangeEvents.
        imvGlobe.setOnTouchListener(touchListenerForButtons);
        imvClose.setOnTouchListener(touchListenerForButtons);

        btnShare.setOnTouchListener(touchListenerForButtons);
        btnSizeOnOff.setOnTouchListener(touchListenerForButtons);
        btnSizeOnOff2.setOnTouchListener(touchListenerForButtons);

        // The button label doubles as the on/off state: tappedEmoji and arrangeEvents compare it
        // with "SIZE/ON" and "SIZE/OFF", so both buttons must carry exactly these strings.
        if (GlobalScope.preferences.getSizeAdjustmentEnableStatus()) {
            btnSizeOnOff.setText("SIZE/ON");
            btnSizeOnOff2.setText("SIZE/ON");
        } else {
            btnSizeOnOff.setText("SIZE/OFF");
            btnSizeOnOff2.setText("SIZE/OFF");
        }

        btnSend.setOnTouchListener(touchListenerForButtons);

        // The emoji panel's delete image shares the keyboard's backspace handling, including the
        // repeat on long press.
        imvDelete.setOnTouchListener(touchListenerForBackspaceKey);
        imvDelete.setOnLongClickListener(longClickListenerForBackspaceKey);

        seekBarSize = findViewById(R.id.seekBarSize);
        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean b) {
                // Every change is saved at once, so the next size panel opens at this size.
                GlobalScope.preferences.setCurrentEmojiSize(progresValue);
                resizeEmojiView(progresValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // setProgress fires onProgressChanged only when the value differs from the bar's current
        // one. The explicit resize below covers the case where it does not, such as a saved size
        // of 0.
        seekBarSize.setProgress(GlobalScope.preferences.getCurrentEmojiSize());
        resizeEmojiView(GlobalScope.preferences.getCurrentEmojiSize());

        txvExtendedBackground = findViewById(R.id.txvExtendedBackground);
        // Touching the backdrop around the variant strip closes the strip when the finger lifts.
        // Returning true for every action keeps touches from reaching the views below.
        txvExtendedBackground.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    rltExtendedEmojiView.setVisibility(GONE);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                }
                return true;
            }
        });
    }

    /**
     * The emoji panel's visibility as inflated from the layout decides which mode is shown first.
     */
    private void switchKeyboard() {
        if (rltEmoji.getVisibility() == VISIBLE) {
            loadEmojiView();
        } else {
            loadQWERTYView();
        }
    }

    /**
     * Chooses key spacing from the screen's longer edge and its orientation. Tier constants are
     * given in dp and converted, so a tier applies once the longer edge reaches that many dp. The
     * assigned values differ only by orientation: portrait uses 8, 4, 10 and 6 dp and landscape
     * uses 6, 3, 7 and 5 dp for top padding, side padding, vertical gap and horizontal gap.
     */
    private void setKeyLayoutParameters() {
        DisplayMetrics metrics = inputViewContext.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // A square screen counts as landscape, because the test is strict.
        boolean isPortraitMode = height > width;

        // Using the longer edge keeps the tier the same in both orientations.
        int maxVal = width > height ? width : height; // select longest edge

        if (maxVal >= dp2px(GlobalScope.SIZEOFIPHONE6PLUS)) {
            if (isPortraitMode) {
                fTopPadding = dp2px(8);
                fLeftPadding = dp2px(4);
                fVerticalSpace = dp2px(10);
                fHorizontalSpace = dp2px(6);
            } else {
                fTopPadding = dp2px(6);
                fLeftPadding = dp2px(3);
                fVerticalSpace = dp2px(7);
                fHorizontalSpace = dp2px(5);
            }
        } else if (maxVal >= dp2px(GlobalScope.SIZEOFIPHONE6)) {
            if (isPortraitMode) {
                fTopPadding = dp2px(8);
                fLeftPadding = dp2px(4);
                fVerticalSpace = dp2px(10);
                fHorizontalSpace = dp2px(6);
            } else {
                fTopPadding = dp2px(6);
                fLeftPadding = dp2px(3);
                fVerticalSpace = dp2px(7);
                fHorizontalSpace = dp2px(5);
            }
        } else if (maxVal >= dp2px(GlobalScope.SIZEOFIPHONE5)) {
            if (isPortraitMode) {
                fTopPadding = dp2px(8);
                fLeftPadding = dp2px(4);
                fVerticalSpace = dp2px(10);
                fHorizontalSpace = dp2px(6);
            } else {
                fTopPadding = dp2px(6);
                fLeftPadding = dp2px(3);
                fVerticalSpace = dp2px(7);
                fHorizontalSpace = dp2px(5);
            }
        } else if (maxVal >= dp2px(GlobalScope.SIZEOFIPHONE4)) {
            if (isPortraitMode) {
                fTopPadding = dp2px(8);
                fLeftPadding = dp2px(4);
                fVerticalSpace = dp2px(10);
                fHorizontalSpace = dp2px(6);
            } else {
                fTopPadding = dp2px(6);
                fLeftPadding = dp2px(3);
                fVerticalSpace = dp2px(7);
                fHorizontalSpace = dp2px(5);
            }
        } else {
            if (isPortraitMode) {
                fTopPadding = dp2px(8);
                fLeftPadding = dp2px(4);
                fVerticalSpace = dp2px(10);
                fHorizontalSpace = dp2px(6);
            } else {
                fTopPadding = dp2px(6);
                fLeftPadding = dp2px(3);
                fVerticalSpace = dp2px(7);
                fHorizontalSpace = dp2px(5);
            }
        }
    }

    /**
     * Builds the key face: a shadow layer sits under a background layer that is lifted by
     * shadowWidth at the bottom, so a strip of shadow color shows under the key. Each gradient
     * uses one color at both ends, so each layer is a solid fill.
     */
    private LayerDrawable setLayerShadow() {
        int strokeValue = dp2px(theme.nBorderWidth);
        int radiousValue = dp2px(theme.nBorderRadius);
        int shadowWidth = dp2px(theme.nShadowWidth);

        int[] colors1 = new int[]{Color.parseColor(theme.sKeyBackgroundColorCode), Color.parseColor(theme.sKeyBackgroundColorCode)};
        GradientDrawable mainBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors1);
        mainBackground.setCornerRadius(radiousValue);

        int[] colors = new int[]{Color.parseColor(theme.sKeyShadowColorCode), Color.parseColor(theme.sKeyShadowColorCode)};
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
        // The shadow's corner radius is larger than the face's by the shadow width.
        shadow.setCornerRadius(radiousValue + shadowWidth);
        shadow.setStroke(strokeValue, Color.parseColor(theme.sKeyShadowColorCode));

        Drawable layers[] = new Drawable[2];
        layers[0] = shadow;
        layers[1] = mainBackground;
        LayerDrawable layerList = new LayerDrawable(layers);
        // Layer 0 fills the bounds and layer 1 is inset only at the bottom. Example: a 4 dp shadow
        // leaves a 4 dp band of shadow color visible under the face.
        layerList.setLayerInset(0, 0, 0, 0, 0);
        layerList.setLayerInset(1, 0, 0, 0, shadowWidth);

        return layerList;
    }

    /**
     * Adds a plain view that draws the key face, shrunk by half a gap on each side of the touch
     * rectangle it is given. Callers add it before the matching button, so the transparent button
     * stays on top and takes the touches. setBackground needs API 16, which is why this annotation
     * appears on each method that calls it. Example: a touch rectangle at left 5 and 35 wide with
     * a 6 px gap gives a face at left 8 and 29 wide.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundKey(RelativeLayout container, RelativeLayout.LayoutParams params) {
        RelativeLayout.LayoutParams layoutKey = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutKey.leftMargin = params.leftMargin + fHorizontalSpace / 2;
        layoutKey.topMargin = params.topMargin + fVerticalSpace / 2;
        layoutKey.width = params.width - fHorizontalSpace;
        layoutKey.height = params.height - fVerticalSpace;

        TextView btnKey = new TextView(inputViewContext);
        btnKey.setLayoutParams(layoutKey);
        btnKey.setPadding(0, 0, 0, 0);
        btnKey.setBackground(setLayerShadow());

        container.addView(btnKey);
    }

    /**
     * Creates the hidden preview shown while a character key is held: a button with the key's own
     * size and position, nudged so it stays inside the view. It is added after the key, so it
     * draws above it, and it is appended to arrPopupKeys at the index that matches the key's tag.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void registerPopKey(RelativeLayout container, RelativeLayout.LayoutParams params, String strValue) {
        // nTopOffset starts as the top margin and nLeftOffset as the left margin. Both are turned
        // into offsets that keep the popup on screen.
        int nTopOffset = params.topMargin;
        int nLeftOffset = params.leftMargin;

        //handle topmargin
        int nTemp = nTopOffset;
        // A rectangle that starts at or above the top edge is moved down so its top lands at 1.
        // Example: a top margin of -5 gives an offset of 6 and a top of 1, while any positive
        // margin is left as it is.
        if (nTemp > 0) {
            nTopOffset = 0;
        } else {
            nTopOffset = 1 - nTemp;
        }

        //handle leftmargin
        nTemp = nLeftOffset;
        // Left edge, handled the same way. Example: a left margin of -3 gives an offset of 4 and a
        // left of 1.
        if (nTemp > 0) {
            nLeftOffset = 0;
        } else {
            nLeftOffset = 1 - nTemp;
        }

        //handle rightmargin
        nTemp = params.leftMargin + params.width;
        // A rectangle that reaches the right edge is pulled left by its overshoot, and this
        // replaces any left offset set above. Example: screen 1080, left 1000 and width 100 give
        // an offset of -20 and a left of 980.
        if (nTemp >= getWidthOfScreen()) {
            nLeftOffset = getWidthOfScreen() - (params.leftMargin + params.width);
        }


        RelativeLayout.LayoutParams layoutKey = getLayout(nLeftOffset + params.leftMargin, nTopOffset + params.topMargin, params.width, params.height);

        Button btnPopKey = new Button(inputViewContext);
        btnPopKey.setLayoutParams(layoutKey);
        btnPopKey.setText(strValue);

        GradientDrawable shape = new GradientDrawable();
        // The popup takes its colors and font size from its own theme fields, separate from those
        // of the normal key.
        shape.setColor(hex2Rgb(theme.sPopupKeyBackgroundColorCode));
        shape.setCornerRadius(dp2px(theme.nBorderRadius));

        btnPopKey.setTextColor(hex2Rgb(theme.sPopupKeyForegroundColorCode));
        btnPopKey.setTextSize(theme.nPopupKeyFontSize);
        btnPopKey.setBackground(shape);

        arrPopupKeys.add(btnPopKey);

        // Stays hidden until showPopKey runs on ACTION_DOWN.
        btnPopKey.setVisibility(View.GONE);
        rltQWERTY.addView(btnPopKey);
    }

    /**
     * btnKeyTag is the parsed tag of a character key and indexes arrPopupKeys directly.
     */
    private void showPopKey(int btnKeyTag) {
        arrPopupKeys.get(btnKeyTag).setVisibility(VISIBLE);
    }

    private void hidePopKey(int btnKeyTag) {
        arrPopupKeys.get(btnKeyTag).setVisibility(GONE);
    }

    /**
     * Builds the symbol layout: two rows of ten symbols, a row of seven, then the function keys.
     * Its layout arithmetic is the same as in loadNumberKeyboard and loadAlphabeticalKeyboard,
     * which differ in their labels and in the left key of row three.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadSignKeyboard() {
        String arrRow1[] = {
                "~", "±", "×", "÷", "•", "°", "`", "´", "{", "}",
        };

        String arrRow2[] = {
                "©", "£", "€", "^", "®", "¥", "_", "+", "[", "]",
        };

        String arrRow3[] = {
                "¡", "<", ">", "¢", "|", "\\", "¿",
        };

        // Reads the container's layout-param size. The height must therefore be a fixed pixel
        // value from the layout, and loadQWERTYView has already set the width.
        int nTotalHeight = rltQWERTY.getLayoutParams().height;
        int nTotalWidth = rltQWERTY.getLayoutParams().width;

        // Four rows share the height left after top padding, bottom padding (fLeftPadding) and
        // three row gaps. Example: 216 px with paddings 8 and 4 and gaps of 10 gives (216 - 8 - 4
        // - 30) / 4 = 43.
        int nKeyHeight = (nTotalHeight - fTopPadding - fLeftPadding - fVerticalSpace * 3) / 4;

        // Key width comes from the ten-key first row, with side padding at each end. Example: 360
        // px wide, padding 4 and gap 6 give (360 - 8 - 54) / 10 = 29.
        int nNormalKeyWidth = (nTotalWidth - fLeftPadding * 2 - (arrRow1.length - 1) * fHorizontalSpace) / arrRow1.length;

        // Centers the row by splitting evenly the width left after ten keys and nine gaps.
        // Example: (360 - 54 - 290) / 2 = 8, which also takes up the rounding lost in the width
        // division.
        int nHorizontalKeyPadding1 = (nTotalWidth - fHorizontalSpace * (arrRow1.length - 1) - arrRow1.length * nNormalKeyWidth) / 2;
        int nMarginTop = 0;

        int colorButtonForeground = hex2Rgb(theme.sKeyForegroundColorCode);
        int nFontSize = theme.nFontSize;
        // One transparent drawable serves as the background of every button, so only the face
        // views from setBackgroundKey show behind the labels.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);

        for (int j = 0; j < arrRow1.length; j++) {
            String strValue = arrRow1[j];
            int nMarginLeft = nHorizontalKeyPadding1 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding;

            // The button's touch rectangle reaches half a gap beyond its face on every side, so a
            // tap in a gap still hits the nearest key.
            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setTextSize(nFontSize);
            btnKey.setText(strValue);

            // The face is added before the button, so the button stays on top and receives the
            // touches.
            setBackgroundKey(rltQWERTY, layoutKey);

            btnKey.setBackground(shape);
            // The tag is the key's index into arrPopupKeys, which touchListenerForQWERTYKeys reads
            // back.
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            // The popup is registered after the button is added, so it draws above the button.
            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        // Row two also has ten keys here, so its centering works out the same as row one's.
        int nHorizontalKeyPadding2 = (nTotalWidth - fHorizontalSpace * (arrRow2.length - 1) - arrRow2.length * nNormalKeyWidth) / 2;
        for (int j = 0; j < arrRow2.length; j++) {
            String strValue = arrRow2[j];
            int nMarginLeft = nHorizontalKeyPadding2 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding + nKeyHeight + fVerticalSpace;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setTextSize(nFontSize);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);
            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        // Seven keys leave a wider margin. Example: (360 - 36 - 203) / 2 = 60.
        int nHorizontalKeyPadding3 = (nTotalWidth - fHorizontalSpace * (arrRow3.length - 1) - arrRow3.length * nNormalKeyWidth) / 2;
        for (int j = 0; j < arrRow3.length; j++) {
            String strValue = arrRow3[j];
            int nMarginLeft = nHorizontalKeyPadding3 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding + nKeyHeight * 2 + fVerticalSpace * 2;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setTextSize(nFontSize);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);
            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }

        // The wide keys on both sides of row three fill the space between the row-one margin and
        // the first key of row three, less one gap. Example: 60 - 8 - 6 = 46.
        int nShiftKeyWidth = nHorizontalKeyPadding3 - nHorizontalKeyPadding1 - fHorizontalSpace;

        // Sits at the left end of row three, reusing the nMarginTop left by that row's loop.
        RelativeLayout.LayoutParams layoutBottomKey = getLayout(nHorizontalKeyPadding1 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnSwitchToNumber = new Button(inputViewContext);
        btnSwitchToNumber.setLayoutParams(layoutBottomKey);
        btnSwitchToNumber.setTransformationMethod(null);
        btnSwitchToNumber.setPadding(0, 0, 0, 0);
        btnSwitchToNumber.setTextSize(nFontSize - 5);
        btnSwitchToNumber.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnSwitchToNumber.setText("123");

        // Function keys get a drawn face only when the theme asks for one. The space key below
        // always gets one.
        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnSwitchToNumber.setBackground(shape);
        btnSwitchToNumber.setTag("123");
        btnSwitchToNumber.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnSwitchToNumber);


        // Starts one gap after the last key of row three and mirrors the left function key.
        // Example: 360 - 60 + 6 - 3 = 303, 52 px wide, ending at 355.
        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding3 + fHorizontalSpace - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        btnBackspaceKey = new ImageButton(inputViewContext);
        btnBackspaceKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnBackspaceKey.setLayoutParams(layoutBottomKey);
        btnBackspaceKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sDeleteKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnBackspaceKey.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnBackspaceKey.setBackground(shape);
        btnBackspaceKey.setTag("backspace");
        btnBackspaceKey.setOnTouchListener(touchListenerForBackspaceKey);
        btnBackspaceKey.setOnLongClickListener(longClickListenerForBackspaceKey);
        rltQWERTY.addView(btnBackspaceKey);


        // Bottom row, from left to right: ABC, emoji switch, space, the period key and return.
        nMarginTop = fTopPadding + nKeyHeight * 3 + fVerticalSpace * 3;
        layoutBottomKey = getLayout(nHorizontalKeyPadding1 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnABCKey = new Button(inputViewContext);
        btnABCKey.setLayoutParams(layoutBottomKey);
        btnABCKey.setTransformationMethod(null);
        btnABCKey.setPadding(0, 0, 0, 0);
        btnABCKey.setTextSize(nFontSize - 5);
        btnABCKey.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnABCKey.setText("ABC");

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnABCKey.setBackground(shape);
        btnABCKey.setTag("ABC");
        btnABCKey.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnABCKey);

        // Placed one gap after the ABC key, with the same width.
        layoutBottomKey = getLayout(nHorizontalKeyPadding1 + nShiftKeyWidth + fHorizontalSpace - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        ImageButton btnSwitchToEmoji = new ImageButton(inputViewContext);
        btnSwitchToEmoji.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnSwitchToEmoji.setLayoutParams(layoutBottomKey);
        btnSwitchToEmoji.setImageResource(inputViewContext.getResources().getIdentifier(theme.sSwitchKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnSwitchToEmoji.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnSwitchToEmoji.setBackground(shape);
        btnSwitchToEmoji.setTag("switch_to_emoji");
        btnSwitchToEmoji.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnSwitchToEmoji);

        // The space key takes what remains between the emoji key and the period key. Example: left
        // 2 * 46 + 8 + 12 - 3 = 109 and width 360 - 16 - 138 - 24 - 29 + 6 = 159, ending at 268,
        // where the period key starts.
        layoutBottomKey = getLayout(nShiftKeyWidth * 2 + nHorizontalKeyPadding1 + fHorizontalSpace * 2 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, nTotalWidth - nHorizontalKeyPadding1 * 2 - nShiftKeyWidth * 3 - fHorizontalSpace * 4 - nNormalKeyWidth + fHorizontalSpace, fVerticalSpace + nKeyHeight);

        ImageButton btnSpaceKey = new ImageButton(inputViewContext);
        btnSpaceKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnSpaceKey.setLayoutParams(layoutBottomKey);
        btnSpaceKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sSpaceKeyBackgroundImage, "drawable", inputViewContext.getPackageName()));
        btnSpaceKey.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Unlike the other function keys, the space key's face is drawn whatever the theme flag
        // says.
        setBackgroundKey(rltQWERTY, layoutBottomKey);
        btnSpaceKey.setBackground(shape);
        btnSpaceKey.setTag(" ");
        // Space and return use the special listener, which types only when the finger lifts inside
        // the key.
        btnSpaceKey.setOnTouchListener(touchListenerForSpecialQWERTYKeys);
        rltQWERTY.addView(btnSpaceKey);

        // The period key is one normal key wide and sits before the return key. Example: 360 - 8 -
        // 6 - 29 - 46 - 3 = 268.
        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding1 - fHorizontalSpace - nNormalKeyWidth - nShiftKeyWidth - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnPeriods = new Button(inputViewContext);
        btnPeriods.setLayoutParams(layoutBottomKey);
        btnPeriods.setTransformationMethod(null);
        btnPeriods.setPadding(0, 0, 0, 0);
        btnPeriods.setTextSize(nFontSize);
        btnPeriods.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnPeriods.setText(".,");

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnPeriods.setBackground(shape);
        btnPeriods.setTag(".,");
        // The period key uses a click listener, where a quick second tap turns the pending period
        // into a comma.
        btnPeriods.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnPeriods);

        // The return key has the width of the left function key and ends at the right margin.
        // Example: 360 - 8 - 46 - 3 = 303.
        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding1 - nShiftKeyWidth - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        ImageButton btnReturnKey = new ImageButton(inputViewContext);
        btnReturnKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnReturnKey.setLayoutParams(layoutBottomKey);
        btnReturnKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sReturnKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnReturnKey.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnReturnKey.setBackground(shape);
        // The tag is the text sent on a lifted tap, which here is a newline.
        btnReturnKey.setTag("\n");
        btnReturnKey.setOnTouchListener(touchListenerForSpecialQWERTYKeys);
        rltQWERTY.addView(btnReturnKey);
    }


    /**
     * Handles character keys. On press it dims the key and shows its popup. On lift it sends the
     * text, restores the key and hides the popup.
     */
    private View.OnTouchListener touchListenerForQWERTYKeys = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btnKey = ((Button) v);

            String strValue;
            // Case follows the shift state at touch time: only state 1 lowercases, and both
            // shifted states uppercase. Example: label a with state 2 sends A.
            if (nShiftStatus == 1) {
                strValue = btnKey.getText().toString().toLowerCase();
            } else {
                strValue = btnKey.getText().toString().toUpperCase();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btnKey.setAlpha(0.3f);
                showPopKey(Integer.parseInt(btnKey.getTag().toString()));
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The text is sent on every lift, wherever the finger has moved, and never on
                // press.
                mOnCharacterEnteredListener.characterEntered(strValue);
                // The popup is hidden before any rebuild below, while arrPopupKeys still holds
                // this key's layout.
                btnKey.setAlpha(1.0f);
                hidePopKey(Integer.parseInt(btnKey.getTag().toString()));
                // A one-shot shift (state 0) drops back to normal after one character. The whole
                // letter keyboard is rebuilt so the labels and the shift image change.
                if (nShiftStatus == 0) {
                    nQWERTY = 0;
                    nShiftStatus = 1;
                    btnShift.setTag("shift.1");

                    loadQWERTYView();
                }
            }

            // Returning false lets the button's own touch handling run as well.
            return false;
        }
    };

    /**
     * Routes taps on function keys by their tag.
     */
    private View.OnClickListener clickListenerForFunctionKeys = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sTag = v.getTag().toString();
            // Only the first five characters are compared. "shift.0", "shift.1" and "shift.2" all
            // give "shift", and "switch_to_emoji" gives "switc". Tags shorter than five,
            // such as "123", "ABC", "#+=" and ".,", are kept whole.
            String sID = (sTag.length() < 5) ? sTag : sTag.substring(0, 5);

            // Shift moves on from the state stored in its tag at build time. Two taps less than
            // 300 ms apart lock caps (2). Otherwise shift.1 goes to 0, and shift.0 or shift.2 goes
            // to 1. Example: a tap on shift.1 gives 0, and a second tap 200 ms later gives 2.
            if (sID.equals("shift")) {
                long lLastShiftKeyClickedTimeStamp = lastClickedShiftKeyTimeStamp;

                // The preference also records the tap time, but the double-tap test reads only the
                // in-memory field below.
                GlobalScope.preferences.setShiftKeyClickedTimeStamp();
                lastClickedShiftKeyTimeStamp = new Date().getTime();

                if (lastClickedShiftKeyTimeStamp - lLastShiftKeyClickedTimeStamp < 300) {
                    nShiftStatus = 2;
                } else if (sTag.equals("shift.0") || sTag.equals("shift.2")) {
                    nShiftStatus = 1;
                } else if (sTag.equals("shift.1")) {
                    nShiftStatus = 0;
                }

                // Any shift change shows the letter layout, rebuilt with the new state.
                nQWERTY = 0;
                loadQWERTYView();
            } else if (sID.equals("123")) {
                nQWERTY = 1;
                loadQWERTYView();
            } else if (sID.equals("ABC")) {
                nQWERTY = 0;
                loadQWERTYView();
            } else if (sID.equals("#+=")) {
                nQWERTY = 2;
                loadQWERTYView();
            } else if (sID.equals(".,")) {
                // The stored time is read before it is overwritten, so the gap below is measured
                // between this tap and the previous one.
                long lLastPeriodKeyClickedTimeStamp = GlobalScope.preferences.getPeriodKeyClickedTimeStamp();
                GlobalScope.preferences.setPeriodKeyClickedTimeStamp();
                Date date = new Date();

                // Two taps less than 250 ms apart type a comma at once and flag the first tap's
                // pending period to be dropped. Example: taps at 0 and 200 ms. The first schedules
                // a period for 300 ms, the second types a comma, and at 300 ms the runnable sees
                // the flag, clears it and types nothing.
                if ((date.getTime() - lLastPeriodKeyClickedTimeStamp) < 250) {
                    mOnCharacterEnteredListener.characterEntered(",");
                    willTypeComma = true;
                } else {
                    // A single tap waits 300 ms before typing the period, so that a second tap can
                    // turn it into a comma.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!willTypeComma) {
                                mOnCharacterEnteredListener.characterEntered(".");
                            } else {
                                willTypeComma = false;
                            }
                        }
                    }, 300);
                }
            } else if (sID.equals("switc")) {
                // Reopens the category held in nCurrentEmojiCategory.
                loadEmojiView();
            }
        }
    };

    /**
     * Used for space and return. The key types only when the finger lifts inside its bounds, and
     * its dimming follows the finger in and out.
     */
    private View.OnTouchListener touchListenerForSpecialQWERTYKeys = new View.OnTouchListener() {
        // The key's bounds in parent coordinates, captured on press. Later events are tested
        // against this rectangle.
        private Rect rect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageButton btnKey = (ImageButton) v;
            String strValue = v.getTag().toString();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                btnKey.setAlpha(0.3f);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Event coordinates are relative to the view, so adding its left and top moves
                // them into the parent coordinates the rectangle uses.
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    btnKey.setAlpha(1.0f);
                } else
                    btnKey.setAlpha(0.3f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    mOnCharacterEnteredListener.characterEntered(strValue);

                    // As with character keys, a one-shot shift ends after a space or a newline.
                    if (nShiftStatus == 0) {
                        nShiftStatus = 1;
                        btnShift.setTag("shift.1");

                        nQWERTY = 0;
                        loadQWERTYView();
                    }
                }
                // Dimming is cleared on every lift, inside the key or outside it.
                btnKey.setAlpha(1.0f);
            }

            return false;
        }
    };

    /**
     * Builds digits, common symbols and punctuation. The left key of row three (#+=) switches to
     * the symbol layout, and the bottom row is the same as in the symbol layout.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadNumberKeyboard() {
        String arrRow1[] = {
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
        };

        String arrRow2[] = {
                "@", "#", "$", "%", "&", "*", "-", "=", "(", ")"
        };

        String arrRow3[] = {
                "!", "\"", "'", ":", ";", "/", "?"
        };


        int nTotalHeight = rltQWERTY.getLayoutParams().height;
        int nTotalWidth = rltQWERTY.getLayoutParams().width;

        // The row geometry is the same as in the other layouts, so keys keep their positions when
        // the user switches layouts.
        int nKeyHeight = (nTotalHeight - fTopPadding - fLeftPadding - fVerticalSpace * 3) / 4;

        int nNormalKeyWidth = (nTotalWidth - fLeftPadding * 2 - (arrRow1.length - 1) * fHorizontalSpace) / arrRow1.length;

        int nHorizontalKeyPadding1 = (nTotalWidth - fHorizontalSpace * (arrRow1.length - 1) - arrRow1.length * nNormalKeyWidth) / 2;
        int nMarginTop = 0;

        int colorButtonForeground = hex2Rgb(theme.sKeyForegroundColorCode);
        int nFontSize = theme.nFontSize;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);

        for (int j = 0; j < arrRow1.length; j++) {
            String strValue = arrRow1[j];
            int nMarginLeft = nHorizontalKeyPadding1 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setTextSize(nFontSize);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);

            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        int nHorizontalKeyPadding2 = (nTotalWidth - fHorizontalSpace * (arrRow2.length - 1) - arrRow2.length * nNormalKeyWidth) / 2;
        for (int j = 0; j < arrRow2.length; j++) {
            String strValue = arrRow2[j];
            int nMarginLeft = nHorizontalKeyPadding2 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding + nKeyHeight + fVerticalSpace;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextSize(nFontSize);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);
            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        int nHorizontalKeyPadding3 = (nTotalWidth - fHorizontalSpace * (arrRow3.length - 1) - arrRow3.length * nNormalKeyWidth) / 2;
        for (int j = 0; j < arrRow3.length; j++) {
            String strValue = arrRow3[j];
            int nMarginLeft = nHorizontalKeyPadding3 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding + nKeyHeight * 2 + fVerticalSpace * 2;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextSize(nFontSize);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);
            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }

        int nShiftKeyWidth = nHorizontalKeyPadding3 - nHorizontalKeyPadding1 - fHorizontalSpace;

        // The left wide slot of row three holds the #+= key here.
        RelativeLayout.LayoutParams layoutBottomKey = getLayout(nHorizontalKeyPadding1 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnSwitchToSymbol = new Button(inputViewContext);
        btnSwitchToSymbol.setLayoutParams(layoutBottomKey);
        btnSwitchToSymbol.setTransformationMethod(null);
        btnSwitchToSymbol.setPadding(0, 0, 0, 0);
        btnSwitchToSymbol.setTextSize(nFontSize - 5);
        btnSwitchToSymbol.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnSwitchToSymbol.setText("#+=");


        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnSwitchToSymbol.setBackground(shape);
        btnSwitchToSymbol.setTag("#+=");
        btnSwitchToSymbol.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnSwitchToSymbol);


        // The backspace key mirrors the #+= key on the right side of row three.
        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding3 + fHorizontalSpace - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        btnBackspaceKey = new ImageButton(inputViewContext);
        btnBackspaceKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnBackspaceKey.setLayoutParams(layoutBottomKey);
        btnBackspaceKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sDeleteKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnBackspaceKey.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnBackspaceKey.setBackground(shape);
        btnBackspaceKey.setTag("backspace");
        btnBackspaceKey.setOnTouchListener(touchListenerForBackspaceKey);
        // Long press starts the repeat timer, and touchListenerForBackspaceKey stops it on lift.
        btnBackspaceKey.setOnLongClickListener(longClickListenerForBackspaceKey);
        rltQWERTY.addView(btnBackspaceKey);


        nMarginTop = fTopPadding + nKeyHeight * 3 + fVerticalSpace * 3;
        layoutBottomKey = getLayout(nHorizontalKeyPadding1 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnABCKey = new Button(inputViewContext);
        btnABCKey.setLayoutParams(layoutBottomKey);
        btnABCKey.setTransformationMethod(null);
        btnABCKey.setPadding(0, 0, 0, 0);
        btnABCKey.setTextSize(nFontSize - 5);
        btnABCKey.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnABCKey.setText("ABC");

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnABCKey.setBackground(shape);
        btnABCKey.setTag("ABC");
        btnABCKey.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnABCKey);

        layoutBottomKey = getLayout(nHorizontalKeyPadding1 + nShiftKeyWidth + fHorizontalSpace - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        ImageButton btnSwitchToEmoji = new ImageButton(inputViewContext);
        btnSwitchToEmoji.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnSwitchToEmoji.setLayoutParams(layoutBottomKey);
        btnSwitchToEmoji.setImageResource(inputViewContext.getResources().getIdentifier(theme.sSwitchKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnSwitchToEmoji.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnSwitchToEmoji.setBackground(shape);
        btnSwitchToEmoji.setTag("switch_to_emoji");
        btnSwitchToEmoji.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnSwitchToEmoji);

        layoutBottomKey = getLayout(nShiftKeyWidth * 2 + nHorizontalKeyPadding1 + fHorizontalSpace * 2 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, nTotalWidth - nHorizontalKeyPadding1 * 2 - nShiftKeyWidth * 3 - fHorizontalSpace * 4 - nNormalKeyWidth + fHorizontalSpace, fVerticalSpace + nKeyHeight);

        ImageButton btnSpaceKey = new ImageButton(inputViewContext);
        btnSpaceKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnSpaceKey.setLayoutParams(layoutBottomKey);
        btnSpaceKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sSpaceKeyBackgroundImage, "drawable", inputViewContext.getPackageName()));
        btnSpaceKey.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setBackgroundKey(rltQWERTY, layoutBottomKey);
        btnSpaceKey.setBackground(shape);
        btnSpaceKey.setTag(" ");
        btnSpaceKey.setOnTouchListener(touchListenerForSpecialQWERTYKeys);
        rltQWERTY.addView(btnSpaceKey);

        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding1 - fHorizontalSpace - nNormalKeyWidth - nShiftKeyWidth - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnPeriods = new Button(inputViewContext);
        btnPeriods.setLayoutParams(layoutBottomKey);
        btnPeriods.setTransformationMethod(null);
        btnPeriods.setPadding(0, 0, 0, 0);
        btnPeriods.setTextSize(nFontSize);
        btnPeriods.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnPeriods.setText(".,");

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnPeriods.setBackground(shape);
        btnPeriods.setTag(".,");
        btnPeriods.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnPeriods);

        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding1 - nShiftKeyWidth - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        ImageButton btnReturnKey = new ImageButton(inputViewContext);
        btnReturnKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnReturnKey.setLayoutParams(layoutBottomKey);
        btnReturnKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sReturnKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnReturnKey.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnReturnKey.setBackground(shape);
        btnReturnKey.setTag("\n");
        btnReturnKey.setOnTouchListener(touchListenerForSpecialQWERTYKeys);
        rltQWERTY.addView(btnReturnKey);
    }

    /**
     * Builds the letter layout from uppercase labels, lowercasing them when nShiftStatus is 1,
     * then adds shift, backspace and the bottom row. Row two has nine keys, so it is indented
     * further than row one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadAlphabeticalKeyboard() {
        String arrRow1[] = {
                "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"
        };

        String arrRow2[] = {
                "A", "S", "D", "F", "G", "H", "J", "K", "L"
        };

        String arrRow3[] = {
                "Z", "X", "C", "V", "B", "N", "M"
        };


        int nTotalHeight = rltQWERTY.getLayoutParams().height;
        int nTotalWidth = rltQWERTY.getLayoutParams().width;

        int nKeyHeight = (nTotalHeight - fTopPadding - fLeftPadding - fVerticalSpace * 3) / 4;

        int nNormalKeyWidth = (nTotalWidth - fLeftPadding * 2 - (arrRow1.length - 1) * fHorizontalSpace) / arrRow1.length;

        int nHorizontalKeyPadding1 = (nTotalWidth - fHorizontalSpace * (arrRow1.length - 1) - arrRow1.length * nNormalKeyWidth) / 2;
        int nMarginTop = 0;

        int colorButtonForeground = hex2Rgb(theme.sKeyForegroundColorCode);
        int nFontSize = theme.nFontSize;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);

        for (int j = 0; j < arrRow1.length; j++) {
            String strValue;

            // Labels are lowercased only in the normal state, and both shift states keep the
            // capitals.
            if (nShiftStatus == 1)
                strValue = arrRow1[j].toLowerCase();
            else
                strValue = arrRow1[j];

            int nMarginLeft = nHorizontalKeyPadding1 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setTextSize(nFontSize);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);

            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        // Nine keys are indented further than ten. Example: (360 - 48 - 261) / 2 = 25, against 8
        // for row one.
        int nHorizontalKeyPadding2 = (nTotalWidth - fHorizontalSpace * (arrRow2.length - 1) - arrRow2.length * nNormalKeyWidth) / 2;
        for (int j = 0; j < arrRow2.length; j++) {
            String strValue;

            if (nShiftStatus == 1)
                strValue = arrRow2[j].toLowerCase();
            else
                strValue = arrRow2[j];

            int nMarginLeft = nHorizontalKeyPadding2 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding + nKeyHeight + fVerticalSpace;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextSize(nFontSize);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);

            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        int nHorizontalKeyPadding3 = (nTotalWidth - fHorizontalSpace * (arrRow3.length - 1) - arrRow3.length * nNormalKeyWidth) / 2;
        for (int j = 0; j < arrRow3.length; j++) {
            String strValue;

            if (nShiftStatus == 1)
                strValue = arrRow3[j].toLowerCase();
            else
                strValue = arrRow3[j];

            int nMarginLeft = nHorizontalKeyPadding3 + (fHorizontalSpace + nNormalKeyWidth) * j;
            nMarginTop = fTopPadding + nKeyHeight * 2 + fVerticalSpace * 2;

            RelativeLayout.LayoutParams layoutKey = getLayout(nMarginLeft - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);

            Button btnKey = new Button(inputViewContext);
            btnKey.setLayoutParams(layoutKey);
            btnKey.setTransformationMethod(null);
            btnKey.setPadding(0, 0, 0, 0);
            btnKey.setTextSize(nFontSize);
            btnKey.setTextColor(colorButtonForeground);
            btnKey.setText(strValue);

            setBackgroundKey(rltQWERTY, layoutKey);

            btnKey.setBackground(shape);
            btnKey.setTag("" + nthKeyTag);
            btnKey.setOnTouchListener(touchListenerForQWERTYKeys);
            rltQWERTY.addView(btnKey);

            registerPopKey(rltQWERTY, layoutKey, strValue);

            nthKeyTag++;
        }


        int nShiftKeyWidth = nHorizontalKeyPadding3 - nHorizontalKeyPadding1 - fHorizontalSpace;

        // The shift key takes the left wide slot of row three.
        RelativeLayout.LayoutParams layoutBottomKey = getLayout(nHorizontalKeyPadding1 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        btnShift = new ImageButton(inputViewContext);
        btnShift.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnShift.setLayoutParams(layoutBottomKey);
        // The shift image is chosen by state, so theme.arrShiftKeyBackgrounds needs an entry for
        // each of 0, 1 and 2.
        btnShift.setImageResource(inputViewContext.getResources().getIdentifier(theme.arrShiftKeyBackgrounds.get(nShiftStatus), "drawable", inputViewContext.getPackageName()));
        btnShift.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnShift.setBackground(shape);
        // The tag carries the state at build time; clickListenerForFunctionKeys reads it to choose
        // the next state.
        btnShift.setTag("shift." + nShiftStatus);
        btnShift.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnShift);


        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding3 + fHorizontalSpace - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        btnBackspaceKey = new ImageButton(inputViewContext);
        btnBackspaceKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnBackspaceKey.setLayoutParams(layoutBottomKey);
        btnBackspaceKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sDeleteKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnBackspaceKey.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnBackspaceKey.setBackground(shape);
        btnBackspaceKey.setTag("backspace");
        btnBackspaceKey.setOnTouchListener(touchListenerForBackspaceKey);
        btnBackspaceKey.setOnLongClickListener(longClickListenerForBackspaceKey);
        rltQWERTY.addView(btnBackspaceKey);


        nMarginTop = fTopPadding + nKeyHeight * 3 + fVerticalSpace * 3;
        layoutBottomKey = getLayout(nHorizontalKeyPadding1 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);
        Button btn123Key = new Button(inputViewContext);
        btn123Key.setLayoutParams(layoutBottomKey);
        btn123Key.setTransformationMethod(null);
        btn123Key.setPadding(0, 0, 0, 0);
        btn123Key.setTextSize(nFontSize - 5);
        btn123Key.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        // The label reads ?123, but clickListenerForFunctionKeys matches the tag, which is 123.
        btn123Key.setText("?123");

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btn123Key.setBackground(shape);
        btn123Key.setTag("123");
        btn123Key.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btn123Key);


        layoutBottomKey = getLayout(nHorizontalKeyPadding1 + nShiftKeyWidth + fHorizontalSpace - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        ImageButton btnSwitchToEmoji = new ImageButton(inputViewContext);
        btnSwitchToEmoji.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnSwitchToEmoji.setLayoutParams(layoutBottomKey);
        btnSwitchToEmoji.setImageResource(inputViewContext.getResources().getIdentifier(theme.sSwitchKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnSwitchToEmoji.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnSwitchToEmoji.setBackground(shape);
        btnSwitchToEmoji.setTag("switch_to_emoji");
        btnSwitchToEmoji.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnSwitchToEmoji);

        layoutBottomKey = getLayout(nShiftKeyWidth * 2 + nHorizontalKeyPadding1 + fHorizontalSpace * 2 - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, nTotalWidth - nHorizontalKeyPadding1 * 2 - nShiftKeyWidth * 3 - fHorizontalSpace * 4 - nNormalKeyWidth + fHorizontalSpace, fVerticalSpace + nKeyHeight);

        ImageButton btnSpaceKey = new ImageButton(inputViewContext);
        btnSpaceKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnSpaceKey.setLayoutParams(layoutBottomKey);
        btnSpaceKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sSpaceKeyBackgroundImage, "drawable", inputViewContext.getPackageName()));
        btnSpaceKey.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setBackgroundKey(rltQWERTY, layoutBottomKey);
        btnSpaceKey.setBackground(shape);
        btnSpaceKey.setTag(" ");
        btnSpaceKey.setOnTouchListener(touchListenerForSpecialQWERTYKeys);
        rltQWERTY.addView(btnSpaceKey);

        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding1 - fHorizontalSpace - nNormalKeyWidth - nShiftKeyWidth - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nNormalKeyWidth, fVerticalSpace + nKeyHeight);
        Button btnPeriods = new Button(inputViewContext);
        btnPeriods.setLayoutParams(layoutBottomKey);
        btnPeriods.setTransformationMethod(null);
        btnPeriods.setPadding(0, 0, 0, 0);
        btnPeriods.setTextSize(nFontSize);
        btnPeriods.setTextColor(hex2Rgb(theme.s123KeyForegroundColorCode));
        btnPeriods.setText(".,");

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnPeriods.setBackground(shape);
        btnPeriods.setTag(".,");
        btnPeriods.setOnClickListener(clickListenerForFunctionKeys);
        rltQWERTY.addView(btnPeriods);

        layoutBottomKey = getLayout(nTotalWidth - nHorizontalKeyPadding1 - nShiftKeyWidth - fHorizontalSpace / 2, nMarginTop - fVerticalSpace / 2, fHorizontalSpace + nShiftKeyWidth, fVerticalSpace + nKeyHeight);

        ImageButton btnReturnKey = new ImageButton(inputViewContext);
        btnReturnKey.setPadding(fHorizontalSpace / 2, fVerticalSpace / 2, fHorizontalSpace / 2, fVerticalSpace / 2);
        btnReturnKey.setLayoutParams(layoutBottomKey);
        btnReturnKey.setImageResource(inputViewContext.getResources().getIdentifier(theme.sReturnKeyImageName, "drawable", inputViewContext.getPackageName()));
        btnReturnKey.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (theme.specialKeyHasBackgroundKey) {
            setBackgroundKey(rltQWERTY, layoutBottomKey);
        }

        btnReturnKey.setBackground(shape);
        btnReturnKey.setTag("\n");
        btnReturnKey.setOnTouchListener(touchListenerForSpecialQWERTYKeys);
        rltQWERTY.addView(btnReturnKey);
    }

    /**
     * Rebuilds the current text layout from scratch. Each call removes all key and emoji views, so
     * any reference held from a previous build points to a detached view.
     */
    private void loadQWERTYView() {
        rltEmoji.setVisibility(GONE);
        rltEmojiCategories.removeAllViews();
        rltEmojiContent.removeAllViews();
        rltQWERTY.removeAllViews();

        // Key widths are derived from this width, so it is set before the builders read the layout
        // params.
        rltQWERTY.getLayoutParams().width = getWidthOfScreen();
        setKeyLayoutParameters();

        // A fresh list and a reset tag counter keep popup indices matched to key tags for this
        // build.
        arrPopupKeys = new ArrayList<Button>();
        nthKeyTag = 0;

        // Any other value of nQWERTY leaves the keyboard empty.
        if (nQWERTY == 0)
            loadAlphabeticalKeyboard();
        else if (nQWERTY == 1)
            loadNumberKeyboard();
        else if (nQWERTY == 2)
            loadSignKeyboard();
    }

    /**
     * Fills the content strip with recently tapped emojis, newest first, in the same three-row
     * grid that categories use.
     */
    private void loadRecentEmojiView() {
        // The grid's height is the keyboard height less two category-bar heights.
        int HEIGHT = (int) (getResources().getDimension(R.dimen.keyboard_height) - getResources().getDimension(R.dimen.categorybar_height) * 2);

        int nRows = 3;
        int paddingTop = dp2px(15);
        int paddingLeft = dp2px(10);
        int spaceV = dp2px(10);
        // Three rows share the height left after top padding and two gaps, and cells are square.
        // Example: 240 px with 15 top and gaps of 10 gives (240 - 15 - 20) / 3 = 68.
        int emojiHeight = (HEIGHT - paddingTop - spaceV * 2) / nRows;
        int emojiWidth = emojiHeight;

        // The horizontal gap is chosen so that five columns fit the screen width. Example: 400
        // wide, padding 10 and cells of 68 give (400 - 20 - 340) / 4 = 10.
        int spaceH = (getWidthOfScreen() - paddingLeft * 2 - emojiWidth * 5) / 4;

        ArrayList<String> arrRecentEmojis = GlobalScope.preferences.getListString(GlobalConstants.sFavoriteEmojis);

        // Starting from a zero-size layout keeps the width computed below defined when the list is
        // empty: the strip is then just paddingLeft wide.
        RelativeLayout.LayoutParams paramEmoji = getLayout(0, 0, 0, 0);
        int nCount = arrRecentEmojis.size();
        for (int i = 0; i < nCount; i++) {
            // Cells fill column by column, top to bottom. Example: item 7 goes to row 1 of column
            // 2.
            int r = i % nRows;
            int c = i / nRows;

            paramEmoji = getLayout((emojiWidth + spaceH) * c + paddingLeft, (emojiHeight + spaceV) * r, emojiWidth, emojiHeight);

            // Reads the list from its end, so the most recent emoji takes the first cell.
            int nTag = Integer.parseInt(arrRecentEmojis.get(nCount - 1 - i));
            // A tag decodes as category = tag / CATEGORY_DIVIDOR and zero-based index = tag %
            // CATEGORY_DIVIDOR. Asset names are one-based, hence the + 1 below.
            int nCategory = nTag / GlobalScope.CATEGORY_DIVIDOR;
            int nEmojiIndex = nTag % GlobalScope.CATEGORY_DIVIDOR;

            String sEmojiPath = "chefmojis/thumbnails/chefmoji" + nCategory + "_" + (nEmojiIndex + 1) + ".png";

            Drawable d = null;
            try {
                d = Drawable.createFromStream(inputViewContext.getAssets().open(sEmojiPath), null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // No drawable means the PNG thumbnail could not be opened or decoded. The cell then
            // plays the GIF of the same name instead.
            if (d == null) {
                // The emoji panel is switched to a software layer before a GIF view is added.
                rltEmoji.setLayerType(LAYER_TYPE_SOFTWARE, null);
                InputStream stream = null;
                try {
                    stream = inputViewContext.getAssets().open(sEmojiPath.replace("png", "gif"));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the GIF cannot be opened either, stream stays null and is passed to the view
                // as it is.
                GifMovieView viewGif = new GifMovieView(inputViewContext, stream, paramEmoji.width, paramEmoji.height);
                viewGif.setLayoutParams(paramEmoji);
                // The tag keeps the encoded value from the stored list, so the tap handlers can
                // decode it again.
                viewGif.setTag(arrRecentEmojis.get(nCount - 1 - i));
                viewGif.setOnTouchListener(touchlistenerForGifs);
                rltEmojiContent.addView(viewGif);
            } else {
                ImageView imvEmoji = new ImageView(inputViewContext);
                imvEmoji.setLayoutParams(paramEmoji);
                imvEmoji.setImageDrawable(d);
                imvEmoji.setTag(arrRecentEmojis.get(nCount - 1 - i));
                imvEmoji.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imvEmoji.setOnTouchListener(touchlistenerForEmojis);
                imvEmoji.setOnLongClickListener(longClickListenerForEmojiKey);

                rltEmojiContent.addView(imvEmoji);
            }
        }

        // The strip reaches the right edge of the last cell plus padding, and this width sets how
        // far the horizontal scroll view can scroll.
        rltEmojiContent.getLayoutParams().width = paramEmoji.width + paramEmoji.leftMargin + paddingLeft;
    }

    /**
     * Shows the emoji panel. It rebuilds the category bar, then the recent list or the grid of the
     * current category.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadEmojiView() {
        if (nCurrentEmojiCategory == -1) {
            loadQWERTYView();
        } else {
            rltEmoji.setVisibility(VISIBLE);
            rltEmojiCategories.removeAllViews();
            rltEmojiContent.removeAllViews();
            rltQWERTY.removeAllViews();

            int nBottomBarHeight = (int) getResources().getDimension(R.dimen.categorybar_height);
            int nPadding = (int) getResources().getDimension(R.dimen.categorykey_padding);
            int nCategoryBtnWidth = (int) getResources().getDimension(R.dimen.categorykey_width);
            //Add category buttons
            for (int i = -1; i <= GlobalScope.nEmojiCategories; i++) {
                // Buttons run from -1 to nEmojiCategories: -1 returns to the letter keyboard and 0
                // opens the recent list. Icon names are built from the index, with an _actived
                // form for the current one, and '-' becomes '_' so the name is a valid resource
                // name. Example: -1 gives btn_category_icon_1, while category 1 gives
                // btn_category_icon1.
                String sCategoryIconPath = "btn_category_icon" + (i == nCurrentEmojiCategory ? "_actived" : "") + i;
                sCategoryIconPath = sCategoryIconPath.replace("-", "_");

                ImageView imvithCategoryBtn = new ImageView(inputViewContext);
                // Slot i + 1 puts the -1 button first.
                imvithCategoryBtn.setLayoutParams(getLayout((i + 1) * nCategoryBtnWidth + nPadding, nPadding, nCategoryBtnWidth - nPadding * 2, nBottomBarHeight - nPadding));
                imvithCategoryBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imvithCategoryBtn.setBackgroundResource((i == nCurrentEmojiCategory ? R.drawable.background_bottom_arrow : R.drawable.background_normal));
                imvithCategoryBtn.setImageResource(inputViewContext.getResources().getIdentifier(sCategoryIconPath, "drawable", inputViewContext.getPackageName()));
                imvithCategoryBtn.setTag(i + "");
                imvithCategoryBtn.setOnTouchListener(touchListenerForEmojiCategoryBtns);
                rltEmojiCategories.addView(imvithCategoryBtn);
            }

            // Leaves room for nEmojiCategories + 2 buttons, counting -1 and 0.
            rltEmojiCategories.getLayoutParams().width = (GlobalScope.nEmojiCategories + 2) * nCategoryBtnWidth;

            if (nCurrentEmojiCategory == 0) {//Frequently used emojis
                loadRecentEmojiView();
            } else {
                int HEIGHT = (int) (getResources().getDimension(R.dimen.keyboard_height) - getResources().getDimension(R.dimen.categorybar_height) * 2);

                int paddingTop = dp2px(15);
                int paddingLeft = dp2px(10);
                int spaceV = dp2px(10);

                int nRows = 3;
                int emojiHeight = (HEIGHT - paddingTop - spaceV * 2) / nRows;
                int emojiWidth = emojiHeight;

                int spaceH = (getWidthOfScreen() - paddingLeft * 2 - emojiWidth * 5) / 4;

                RelativeLayout.LayoutParams paramEmoji = null;

                // Builds one cell for each emoji counted for this category.
                for (int i = 0; i < arrCategoryCounts[nCurrentEmojiCategory]; i++) {
                    int r = i % nRows;
                    int c = i / nRows;

                    paramEmoji = getLayout((emojiWidth + spaceH) * c + paddingLeft, (emojiHeight + spaceV) * r, emojiWidth, emojiHeight);

                    // Thumbnail file numbers are one-based, while the loop index is zero-based.
                    String sEmojiPath = "chefmojis/thumbnails/chefmoji" + nCurrentEmojiCategory + "_" + (i + 1) + ".png";

                    Drawable d = null;
                    try {
                        d = Drawable.createFromStream(inputViewContext.getAssets().open(sEmojiPath), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (d == null) {
                        rltEmoji.setLayerType(LAYER_TYPE_SOFTWARE, null);
                        InputStream stream = null;
                        try {
                            stream = inputViewContext.getAssets().open(sEmojiPath.replace("png", "gif"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        GifMovieView viewGif = new GifMovieView(inputViewContext, stream, paramEmoji.width, paramEmoji.height);
                        viewGif.setLayoutParams(paramEmoji);
                        // The tag holds the zero-based index, the same encoding that the recent
                        // list stores.
                        viewGif.setTag("" + (GlobalScope.CATEGORY_DIVIDOR * nCurrentEmojiCategory + i));
                        viewGif.setOnTouchListener(touchlistenerForGifs);
                        rltEmojiContent.addView(viewGif);
                    } else {
                        // A PNG cell sets the panel back to no layer type.
                        rltEmoji.setLayerType(LAYER_TYPE_NONE, null);
                        ImageView imvEmoji = new ImageView(inputViewContext);
                        imvEmoji.setLayoutParams(paramEmoji);
                        imvEmoji.setImageDrawable(d);
                        imvEmoji.setTag("" + (GlobalScope.CATEGORY_DIVIDOR * nCurrentEmojiCategory + i));
                        imvEmoji.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imvEmoji.setOnTouchListener(touchlistenerForEmojis);
                        imvEmoji.setOnLongClickListener(longClickListenerForEmojiKey);
                        rltEmojiContent.addView(imvEmoji);
                    }
                }

                // Sets the scroll extent the same way as the recent view.
                rltEmojiContent.getLayoutParams().width = paramEmoji.width + paramEmoji.leftMargin + paddingLeft;
            }
        }
    }

    /**
     * Sends the emoji chosen on the size panel through a chooser limited to the foreground app.
     * The file sent is the preview drawn at the chosen size, on white.
     */
    private void sendAdjustedEmoji() {
        // The foreground package is looked up before sending. An empty result matches no handler
        // and ends in the toast.
        String packageName = getTopActivity();

        Intent intent = new Intent(Intent.ACTION_SEND);

        // The white background is present only while the bitmap is drawn, so the sent image is
        // opaque. It is set back to transparent right after.
        imvResult.setBackgroundColor(Color.WHITE);
        Bitmap bmpAdjusted = InputBoardView.loadBitmapFromView(imvResult);
        imvResult.setDrawingCacheEnabled(false);
        imvResult.setBackgroundColor(Color.TRANSPARENT);

        // Copying the asset produces a fresh gallery file name and removes the previous saved
        // file. The copy's contents are replaced below.
        String fileName = saveAssetsPNGToGallery(currentFileAsset);
        // A failed save has already shown its toast; there is no file to send.
        if (fileName.equals(""))
            return;
        // The saved copy is replaced with the emoji drawn at the size chosen on the panel.
        try {
            OutputStream out = new FileOutputStream(fileName);
            // The quality argument has no effect for PNG, which is lossless.
            bmpAdjusted.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = new File(fileName);
        Uri uri = Uri.fromFile(file);

        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The intent is limited to the foreground app only if that app has an activity that
        // accepts it.
        List<ResolveInfo> resolveInfos = inputViewContext.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfos) {
            if (packageName.equals(info.activityInfo.packageName)) {
                intent.setPackage(packageName);
                break;
            }

        }

        if (packageName.equals(intent.getPackage())) {
            // The package-limited intent is wrapped in a chooser titled Share.
            Intent newIntent = Intent.createChooser(intent, "Share");
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            inputViewContext.startActivity(newIntent);
        } else {
            Toast.makeText(inputViewContext, "Cannot send image to this application! Application does not support image streaming.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the bar's progress linearly from the minimum emoji size to the full one. Multiplying
     * before dividing keeps precision. Example: min 40, max 200, bar max 100 and progress 25 give
     * 40 + 160 * 25 / 100 = 80.
     */
    private void resizeEmojiView(int nSize) {

        int minSize = (int) inputViewContext.getResources().getDimension(R.dimen.minimum_emoji_size);
        int maxSize = (int) inputViewContext.getResources().getDimension(R.dimen.full_emoji_size);

        int targetSize = minSize + (maxSize - minSize) * nSize / seekBarSize.getMax();

        imvResult.getLayoutParams().width = targetSize;
        imvResult.getLayoutParams().height = targetSize;
        // The changed layout params take effect only after a layout request.
        imvResult.requestLayout();
    }


    /**
     * Handles touches on GIF cells. On lift it records the emoji as recent and passes its
     * full-size asset to tappedEmoji. It consumes every touch, so these cells have no long-press
     * listener.
     */
    private View.OnTouchListener touchlistenerForGifs = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);

                String sTag = view.getTag().toString();
                int nTag = Integer.parseInt(sTag);

                ArrayList<String> arrRecentEmojis = GlobalScope.preferences.getListString(GlobalConstants.sFavoriteEmojis);

                // Removing the tag first moves a repeated emoji to the end of the list.
                if (arrRecentEmojis.contains(sTag)) {
                    arrRecentEmojis.remove(sTag);
                }

                // The list is capped at 75 entries. When it is full, a new emoji is not added, but
                // a repeated one is still moved to the end because its removal freed a slot.
                if (arrRecentEmojis.size() < 75)
                    arrRecentEmojis.add(sTag);

                GlobalScope.preferences.putListString(GlobalConstants.sFavoriteEmojis, arrRecentEmojis);

                int nCategory = nTag / GlobalScope.CATEGORY_DIVIDOR;
                int nEmojiIndex = nTag % GlobalScope.CATEGORY_DIVIDOR;
                // Full-size assets live directly under chefmojis/, while the grid uses
                // chefmojis/thumbnails/.
                String sEmojiPath = "chefmojis/chefmoji" + nCategory + "_" + (nEmojiIndex + 1) + ".png";
                Drawable d = null;

                try {
                    d = Drawable.createFromStream(inputViewContext.getAssets().open(sEmojiPath), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The PNG is opened here only to choose the extension. The GIF path is used when
                // the PNG cannot be opened or decoded.
                if (d == null) {
                    sEmojiPath = "chefmojis/chefmoji" + nCategory + "_" + (nEmojiIndex + 1) + ".gif";
                }

                tappedEmoji(sEmojiPath);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1.0f);
            }

            return true;
        }
    };

    /**
     * Same tap handling as for GIF cells, but it returns false except on lift, so the image view's
     * own handling still runs and the long-press listener can fire.
     */
    private View.OnTouchListener touchlistenerForEmojis = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);

                String sTag = view.getTag().toString();
                int nTag = Integer.parseInt(sTag);

                ArrayList<String> arrRecentEmojis = GlobalScope.preferences.getListString(GlobalConstants.sFavoriteEmojis);

                if (arrRecentEmojis.contains(sTag)) {
                    arrRecentEmojis.remove(sTag);
                }

                if (arrRecentEmojis.size() < 75)
                    arrRecentEmojis.add(sTag);

                GlobalScope.preferences.putListString(GlobalConstants.sFavoriteEmojis, arrRecentEmojis);

                int nCategory = nTag / GlobalScope.CATEGORY_DIVIDOR;
                int nEmojiIndex = nTag % GlobalScope.CATEGORY_DIVIDOR;
                String sEmojiPath = "chefmojis/chefmoji" + nCategory + "_" + (nEmojiIndex + 1) + ".png";
                Drawable d = null;

                try {
                    d = Drawable.createFromStream(inputViewContext.getAssets().open(sEmojiPath), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (d == null) {
                    sEmojiPath = "chefmojis/chefmoji" + nCategory + "_" + (nEmojiIndex + 1) + ".gif";
                }

                tappedEmoji(sEmojiPath);

                // Consuming the lift ends the gesture here.
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1.0f);
            }
            return false;
        }
    };

    /**
     * Switches category on lift. Taps are ignored while the variant strip or the size panel is
     * showing, so the content under them is not rebuilt.
     */
    private View.OnTouchListener touchListenerForEmojiCategoryBtns = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);

                if (rltExtendedEmojiView.getVisibility() != VISIBLE
                        && rltSizeAdministrator.getVisibility() != VISIBLE) {
                    // The -1 button shows the letter keyboard without changing
                    // nCurrentEmojiCategory, so the emoji switch key later reopens the category
                    // last seen.
                    if (Integer.parseInt(view.getTag().toString()) == -1) {
                        loadQWERTYView();
                    } else {
                        nCurrentEmojiCategory = Integer.parseInt(view.getTag().toString());
                        loadEmojiView();
                    }
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1.0f);
            }

            return true;
        }
    };

    /**
     * A long press records the emoji as recent, then opens a strip of its variants when
     * mapVariantCounts has an entry for it.
     */
    private View.OnLongClickListener longClickListenerForEmojiKey = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String sTag = view.getTag().toString();
            int nTag = Integer.parseInt(sTag);

            ArrayList<String> arrRecentEmojis = GlobalScope.preferences.getListString(GlobalConstants.sFavoriteEmojis);

            if (arrRecentEmojis.contains(sTag)) {
                arrRecentEmojis.remove(sTag);
            }

            if (arrRecentEmojis.size() < 75)
                arrRecentEmojis.add(sTag);

            GlobalScope.preferences.putListString(GlobalConstants.sFavoriteEmojis, arrRecentEmojis);

            // Cell tags hold zero-based indices, while mapVariantCounts and the variant file names
            // use one-based numbers, so one is added. Example: the first emoji of category 1 has
            // tag CATEGORY_DIVIDOR + 0 and looks up CATEGORY_DIVIDOR + 1.
            nTag++;


            if (mapVariantCounts.get(nTag) != null) {
                rltExtendedEmojiView.setVisibility(VISIBLE);
                // The size panel is hidden so that the strip is the only overlay.
                rltSizeAdministrator.setVisibility(GONE);

                ArrayList<String> arrEmojis = new ArrayList<String>();

                int nCategory = nTag / GlobalScope.CATEGORY_DIVIDOR;

                int nEmojiIndex = nTag % GlobalScope.CATEGORY_DIVIDOR;

                String sEmojiPath = "chefmojis/chefmoji" + nCategory + "_" + nEmojiIndex;
                arrEmojis.add(sEmojiPath + ".png"); //Add original emoji

                // One base image plus mapVariantCounts.get(nTag) numbered variants. Example: 3 gives
                // base, _1, _2 and _3.
                for (int i = 1; i <= mapVariantCounts.get(nTag); i++) {
                    arrEmojis.add(sEmojiPath + "_" + i + ".png");
                }

                // The strip is the screen width less one semicircle radius on each side, and its
                // height is the circle radius dimension.
                int WIDTH = (int) (getWidthOfScreen() - 2 * inputViewContext.getResources().getDimension(R.dimen.semi_circle_radius));
                int HEIGHT = (int) inputViewContext.getResources().getDimension(R.dimen.circle_radius);

                int marginLeft = (int) inputViewContext.getResources().getDimension(R.dimen.semi_circle_radius);
                int marginTop = 0;

                int space = 0;

                // Cells share the strip width left after a margin on both sides, with space set to
                // 0. Example: a 300 px strip, a 30 px margin and four images give (300 - 60) / 4 =
                // 60.
                int widthEmoji = (WIDTH - marginLeft * 2 - (arrEmojis.size() - 1) * space) / arrEmojis.size();
                int heightEmoji = HEIGHT;

                // Cells from the previous long press are removed first.
                rltExtendedEmojis.removeAllViews();

                for (int i = 0; i < arrEmojis.size(); i++) {
                    ImageView imvEmoji = new ImageView(inputViewContext);
                    imvEmoji.setLayoutParams(getLayout((widthEmoji + space) * i + marginLeft, marginTop, widthEmoji, heightEmoji));
                    imvEmoji.setTag(arrEmojis.get(i));

                    Drawable d = null;
                    try {
                        d = Drawable.createFromStream(inputViewContext.getAssets().open(arrEmojis.get(i)), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A variant that fails to open leaves an empty cell that can still be tapped.
                    imvEmoji.setImageDrawable(d);
                    imvEmoji.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imvEmoji.setOnTouchListener(touchlistenerForExtendedEmojis);

                    rltExtendedEmojis.addView(imvEmoji);
                }
            }

            // Returning false lets the view's normal press handling go on after the long click.
            return false;
        }

    };

    /**
     * Any touch on a variant, even the first press, closes the strip and passes that asset path to
     * tappedEmoji. The strip is hidden before the call because tappedEmoji returns early while the
     * strip is visible.
     */
    private View.OnTouchListener touchlistenerForExtendedEmojis = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            rltExtendedEmojiView.setVisibility(GONE);
            tappedEmoji(view.getTag().toString());
            return false;
        }
    };

    /**
     * Copies a GIF asset into a folder under the external Pictures directory and returns the new
     * file's path. If any step throws, it shows a toast and returns an empty string.
     */
    private String saveAssetsGifToGallery(String sGifAssetsPath) {
        AssetManager assetManager = inputViewContext.getAssets();
        File rootsd = Environment.getExternalStorageDirectory();
        File dcim = new File(rootsd.getAbsolutePath() + "/Pictures/OviMoji");

        String sFileName = "";
        if (!dcim.exists()) {
            // The result of mkdirs is not checked. A missing folder shows up later as a failure
            // when the file is created.
            dcim.mkdirs();
        }

        final String TARGET_BASE_PATH = dcim.toString() + File.separator;
        try {
            // Removes the media entry of the previously saved file, using the name stored before
            // this save overwrites it.
            deleteFileIfExist(GlobalScope.preferences.getLastSavedFileName());

            InputStream in = assetManager.open(sGifAssetsPath);
            sFileName = TARGET_BASE_PATH + getFileName() + ".gif";
            Log.e("EmojiSaver", sFileName);

            // The new name is stored at once, so the next save removes this file's entry.
            GlobalScope.preferences.setLastSavedFileName(sFileName);

            File file = new File(sFileName);
            if (file.exists())
                file.delete();
            file.createNewFile();

            OutputStream out = new FileOutputStream(sFileName);

            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

            // Asks the media scanner to index the file so it appears in the gallery.
            MediaScannerConnection.scanFile(inputViewContext, new String[]{file.getPath()}, new String[]{"image/gif"}, null);
        } catch (Exception e) {
            Toast unsavedToast = Toast.makeText(inputViewContext, "Oops! Gif could not be saved.", Toast.LENGTH_SHORT);
            unsavedToast.show();
            sFileName = "";
        }

        return sFileName;
    }

    /**
     * Deletes the media store row whose file path equals sFilePath, if there is one. The work is
     * posted with no delay to a Handler on the calling thread, so it runs only after the current
     * message finishes, and that thread must have a Looper.
     */
    private void deleteFileIfExist(final String sFilePath) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String[] projection = {MediaStore.Images.Media._ID};
                String selection = MediaStore.Images.Media.DATA + " = ?";
                String[] selectionArgs = {sFilePath};

                Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                ContentResolver contentResolver = inputViewContext.getContentResolver();

                Cursor c = contentResolver.query(
                        queryUri,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );

                // Only the first matching row is deleted, and an empty result deletes nothing.
                if (c.moveToFirst()) {
                    long id = c.getLong(
                            c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    );
                    Uri deleteUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    contentResolver.delete(deleteUri, null, null);
                }

                c.close();
            }
        }, 0);
    }

    /**
     * Names each file by the milliseconds left until a fixed future timestamp, so each later save
     * gets a smaller number. Timestamp.valueOf reads that time in the default time zone.
     */
    private String getFileName() {
        Timestamp startTimestamp = Timestamp.valueOf("2200-01-01 10:10:10.0");
        return startTimestamp.getTime() - System.currentTimeMillis() + "_ovimoji";
    }

    /**
     * Follows the same steps as saveAssetsGifToGallery, but registers the file with the media
     * scanner as PNG.
     */
    private String saveAssetsPNGToGallery(String sGifAssetsPath) {
        AssetManager assetManager = inputViewContext.getAssets();
        File rootsd = Environment.getExternalStorageDirectory();
        File dcim = new File(rootsd.getAbsolutePath() + "/Pictures/OviMoji");

        String sFileName = "";
        if (!dcim.exists()) {
            dcim.mkdirs();
        }

        final String TARGET_BASE_PATH = dcim.toString() + File.separator;
        try {
            deleteFileIfExist(GlobalScope.preferences.getLastSavedFileName());

            InputStream in = assetManager.open(sGifAssetsPath);
            sFileName = TARGET_BASE_PATH + getFileName() + ".png";
            Log.e("EmojiSaver", sFileName);

            GlobalScope.preferences.setLastSavedFileName(sFileName);

            File file = new File(sFileName);
            if (file.exists())
                file.delete();
            file.createNewFile();

            OutputStream out = new FileOutputStream(sFileName);

            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

            MediaScannerConnection.scanFile(inputViewContext, new String[]{file.getPath()}, new String[]{"image/png"}, null);
        } catch (Exception e) {
            Toast unsavedToast = Toast.makeText(inputViewContext, "Oops! Gif could not be saved.", Toast.LENGTH_SHORT);
            unsavedToast.show();
            sFileName = "";
        }

        return sFileName;
    }

    /**
     * Acts on a chosen emoji asset path. With the size switch on and a non-GIF path, it opens the
     * size panel. Otherwise it saves or inserts the image and sends it to the foreground app.
     * Nothing happens while the variant strip or the size panel is showing.
     */
    private void tappedEmoji(String sEmojiAssetsPath) {
        if (rltExtendedEmojiView.getVisibility() == VISIBLE
                || rltSizeAdministrator.getVisibility() == VISIBLE)
            return;

        // The test looks for the substring gif anywhere in the path.
        if (sEmojiAssetsPath.indexOf("gif") < 0 && btnSizeOnOff.getText().toString().equals("SIZE/ON")) {
            // The view is set to full size first, then shrunk to the saved size by
            // resizeEmojiView.
            imvResult.getLayoutParams().width = (int) inputViewContext.getResources().getDimension(R.dimen.full_emoji_size);
            imvResult.getLayoutParams().height = (int) inputViewContext.getResources().getDimension(R.dimen.full_emoji_size);
            Drawable d = null;
            try {
                d = Drawable.createFromStream(inputViewContext.getAssets().open(sEmojiAssetsPath), null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            imvResult.setImageDrawable(d);

            resizeEmojiView(GlobalScope.preferences.getCurrentEmojiSize());

            // Kept for sendAdjustedEmoji, which runs when the user presses send.
            currentFileAsset = sEmojiAssetsPath;
            rltSizeAdministrator.setVisibility(VISIBLE);
            return;
        }

        String packageName = getTopActivity();

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (sEmojiAssetsPath.indexOf("gif") >= 0) {
            // GIFs are sent as a saved file, so the animation is kept.
            String fileName = saveAssetsGifToGallery(sEmojiAssetsPath);
            // A failed save has already shown its toast; there is no file to send.
            if (fileName.equals(""))
                return;
            File file = new File(fileName);
            Uri uri = Uri.fromFile(file);
            intent.setType("image/gif");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            Drawable d = null;
            try {
                d = Drawable.createFromStream(inputViewContext.getAssets().open(sEmojiAssetsPath), null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The preview view is visible only while its drawable is rendered into a bitmap at its
            // layout-param size.
            imvPreview.setVisibility(View.VISIBLE);
            imvPreview.setImageDrawable(d);

            imvPreview.setDrawingCacheEnabled(true);
            Bitmap b = InputBoardView.loadBitmapFromView(imvPreview);
            imvPreview.setDrawingCacheEnabled(false);
            imvPreview.setVisibility(View.GONE);

            bitmapToUriConverter(b);
            // The bitmap is inserted into the media store, and the returned content URI string
            // becomes the shared stream.
            String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), b, "Title", null);
            // insertImage gives null when the image could not be stored; there is nothing to send.
            if (path == null)
                return;

            Uri uri = Uri.parse(path);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a context that
        // is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The intent is sent only when the foreground app has an activity that accepts it, and it
        // is then limited to that package.
        List<ResolveInfo> resolveInfos = inputViewContext.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfos) {
            if (packageName.equals(info.activityInfo.packageName)) {
                intent.setPackage(packageName);
                break;
            }

        }

        if (packageName.equals(intent.getPackage())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            inputViewContext.startActivity(intent);
        } else {
            Toast.makeText(inputViewContext, "Cannot send image to this application! Application does not support image streaming.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions above the
     * requested size, using the decoded bounds stored in options. Example: height 1000 and width
     * 2000 with a 200 by 200 request give 4, since at 4 the next test sees a half height of 500 /
     * 4 = 125, which is not above 200.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Writes the bitmap as a JPEG with a random name into the app's private files and returns its
     * file URI. It returns null if writing fails.
     */
    public Uri bitmapToUriConverter(Bitmap mBitmap) {
        Uri uri = null;
        try {
            File file = new File(inputViewContext.getFilesDir(), "Image"
                    + new Random().nextInt() + ".jpeg");
            FileOutputStream out = inputViewContext.openFileOutput(file.getName(),
                    Context.MODE_WORLD_READABLE);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            uri = Uri.fromFile(file);
        } catch (Exception e) {
            Log.e("EmojiSaver", e.getMessage());
        }
        return uri;
    }

    /**
     * Finds the package of the app in the foreground, skipping this app's own package. It returns
     * an empty string when no other foreground app is found.
     */
    private String getTopActivity() {
        ActivityManager am = (ActivityManager) inputViewContext.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(inputViewContext);
            // The library's list is scanned from its end, and the first entry that is not this app
            // is returned.
            for (int i = processes.size() - 1; i >= 0; i--) {
                AndroidAppProcess p = processes.get(i);
                if (!p.getPackageName().equals(inputViewContext.getPackageName())) {
                    return p.getPackageName();
                }
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Reached only on API 20, the one level above KITKAT and below LOLLIPOP. It takes the
            // name of the first running process.
            packageName = am.getRunningAppProcesses().get(0).processName;

        } else {
            // Older versions read the top activity of the most recent task.
            packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();

        }
        return packageName;
    }


    /**
     * Renders an ImageView into a new ARGB bitmap at its layout-param size. The explicit layout at
     * the origin lets the view draw even if it has not been laid out. The layout params need a
     * positive width and height, because WRAP_CONTENT and MATCH_PARENT are negative and would make
     * createBitmap throw.
     */
    public static Bitmap loadBitmapFromView(ImageView v) {
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

    /**
     * Opens the system keyboard picker, reached from the globe image.
     */
    private void showInputMethodPicker() {
        InputMethodManager imeManager = (InputMethodManager) inputViewContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imeManager != null) {
            imeManager.showInputMethodPicker();
        } else {
            Toast.makeText(inputViewContext, "No supporting InputMethodPickerView", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Accepts color codes with or without a leading #. An empty string throws from substring, and
     * an invalid code throws from Color.parseColor. Example: ffffff becomes #ffffff.
     */
    public int hex2Rgb(String colorStr) {
        String str = colorStr;
        if (!(colorStr.substring(0, 1).equals("#"))) {
            str = "#" + colorStr;
        }

        return Color.parseColor(str);
    }

    /**
     * Dispatches by view id for the panel buttons wired to touchListenerForButtons.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void arrangeEvents(int nTag) {
        switch (nTag) {
            case R.id.btnSizeOnOff:
            case R.id.btnSizeOnOff2:
                // The label is the stored state. Each press flips both labels and saves the new
                // setting.
                if (btnSizeOnOff.getText().toString().equals("SIZE/OFF")) {
                    btnSizeOnOff.setText("SIZE/ON");
                    btnSizeOnOff2.setText("SIZE/ON");

                    GlobalScope.preferences.setSizeAdjustmentEnableStatus(true);
                } else {
                    btnSizeOnOff.setText("SIZE/OFF");
                    btnSizeOnOff2.setText("SIZE/OFF");

                    GlobalScope.preferences.setSizeAdjustmentEnableStatus(false);
                }
                break;
            case R.id.btnShare:
                // Types a fixed share message through the character listener.
                mOnCharacterEnteredListener.characterEntered("You need to get the OviMoji app and see all these new emojis! https://play.google.com/store/apps/details?id=com.valvara.ovimoji");
                break;
            case R.id.imvGlobe:
                showInputMethodPicker();
                break;
            case R.id.imvClose:
                rltSizeAdministrator.setVisibility(GONE);
                break;
            case R.id.btnSend:
                rltSizeAdministrator.setVisibility(GONE);
                sendAdjustedEmoji();
                break;
        }
    }

    /**
     * Set when a quick second tap types a comma. The pending period runnable reads it to skip the
     * period, then clears it.
     */
    private boolean willTypeComma = false;

    /**
     * Runs the action on lift wherever the finger is, and consumes every touch, so the views' own
     * click handling never runs.
     */
    private View.OnTouchListener touchListenerForButtons = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);
                arrangeEvents(view.getId());

            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1.0f);
            }

            return true;
        }
    };


    private View.OnTouchListener touchListenerForBackspaceKey = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each press sends one backspace at once, before any repeat starts.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.5f);
                mOnBackspacePressedListener.backspacePressed(false);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1.0f);
                // Lifting, or the system cancelling the gesture, stops the repeat timer started by
                // the long click.
                cancelTimer();
            }

            // Returning false lets the view detect the long click that starts the repeat.
            return false;
        }
    };

    /**
     * The timer ticks on its own thread and posts to mHandler, which sends the backspace on the
     * thread that created the handler.
     */
    BackspaceRepeatTask backspaceRepeatTask;
    private Timer timer;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this view.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mOnBackspacePressedListener.backspacePressed(false);
        }
    };

    private View.OnLongClickListener longClickListenerForBackspaceKey = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Repeat starts at the long-click point and stops through cancelTimer on lift or
            // cancel.
            startTimer();
            return false;
        }
    };

    /**
     * Each tick posts an empty message, and the backspace itself runs in mHandler.
     */
    class BackspaceRepeatTask extends TimerTask {
        @Override
        public void run() {
            mHandler.obtainMessage().sendToTarget();
        }
    }

    /**
     * Cancels any running timer first so that only one repeat runs. A cancelled Timer cannot be
     * reused, so a new one is created each time. The first tick is immediate and the rest follow
     * every 50 ms.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        backspaceRepeatTask = new BackspaceRepeatTask();
        timer.schedule(backspaceRepeatTask, 0, 50);
    }

    /**
     * Does nothing if no timer was ever started. A cancelled timer stays in the field until the
     * next start replaces it.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void setOnCharacterEnteredListener(OnCharacterEnteredListener l) {
        mOnCharacterEnteredListener = l;
    }

    public void setOnBackspacePressedListener(OnBackspacePressedListener l) {
        mOnBackspacePressedListener = l;
    }


    /**
     * Builds absolute placement for a RelativeLayout child that has no rules: the left and top
     * margins position it from the container's top-left corner. The MATCH_PARENT values passed to
     * the constructor are replaced by the given width and height.
     */
    private RelativeLayout.LayoutParams getLayout(int fMarginLeft, int fMarginTop, int fWidth, int fHeight) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.setMargins(fMarginLeft, fMarginTop, 0, 0);

        params.width = fWidth;
        params.height = fHeight;
        return params;
    }

    /**
     * Full display width in pixels, used as the keyboard width.
     */
    private int getWidthOfScreen() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    private int getHeightOfScreen() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * Converts dp to pixels with the display density, truncating the result. Example: 8 dp at
     * density 2.75 gives 22 px.
     */
    public int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }
}
