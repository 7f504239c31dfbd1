/*
 * Static holder read by both the keyboard and the app screens. It keeps a Preferences instance
 * that is assigned at runtime and fixed numbers for the screen-size tiers and for packing emoji
 * tags. The preferences field is null until it is assigned, so readers depend on that assignment
 * having run first.
 */
package com.valvara.shademoji.model;

/**
 * App-wide state and constants shared by the keyboard and the app screens.
 */
public class GlobalScope {
    /**
     * Set by InputBoardView when it is inflated, before any key is built.
     */
    public static Preferences preferences;

    // Longest screen edge, in dp, of each screen-size tier.
    public static final int SIZEOFIPHONE4 = 480;
    public static final int SIZEOFIPHONE5 = 568;
    public static final int SIZEOFIPHONE6 = 667;
    public static final int SIZEOFIPHONE6PLUS = 736;

    /**
     * An emoji tag packs category * CATEGORY_DIVIDOR + index, so it must exceed any 1-based index
     * within a category.
     */
    public static final int CATEGORY_DIVIDOR = 1000;

    /**
     * The highest emoji category number; category 0 is the recent list.
     */
    public static final int nEmojiCategories = 1;
}
