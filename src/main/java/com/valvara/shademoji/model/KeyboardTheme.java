/*
 * Bundles the keyboard's default appearance in plain public fields with no logic. Code holding an
 * instance can change any field, and later reads of that instance see the change.
 */
package com.valvara.shademoji.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The keyboard's default look. Colour codes are "#RRGGBB" strings, widths and radii are in dp,
 * font sizes in sp, and image names are drawable resource names.
 */
public class KeyboardTheme {
    public String sKeyBackgroundColorCode = "#FFFFFF";
    /**
     * Key shadow colour, drawn nShadowWidth dp wide according to the unit rule above.
     */
    public String sKeyShadowColorCode = "#8E949B";
    public String sKeyForegroundColorCode = "#000000";
    public String s123KeyForegroundColorCode = "#303030";
    public String sPopupKeyBackgroundColorCode = "#1F5FA8";
    public String sPopupKeyForegroundColorCode = "#FFFFFF";

    /**
     * Border width, corner radius and shadow width used with the colour codes above.
     */
    public int nBorderWidth = 1;
    public int nBorderRadius = 5;
    public int nShadowWidth = 2;

    public int nFontSize = 22;
    public int nPopupKeyFontSize = 18;

    /**
     * Whether the special keys (shift, backspace, 123, switch, ".,", return) get a key face.
     */
    public boolean specialKeyHasBackgroundKey = true;

    /**
     * Drawable resource names, so each must match a drawable in the app's resources.
     */
    public String sDeleteKeyImageName = "key_delete";
    public String sSwitchKeyImageName = "key_switch";
    public String sSpaceKeyBackgroundImage = "key_space";
    public String sReturnKeyImageName = "key_return";

    /**
     * Shift key image for each shift status: 0 shifted, 1 normal, 2 caps lock.
     */
    public ArrayList<String> arrShiftKeyBackgrounds = new ArrayList<String>(Arrays.asList("key_shift_once", "key_shift", "key_shift_lock"));
}
