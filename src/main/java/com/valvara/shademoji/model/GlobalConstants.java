/*
 * Holds a shared string constant: the preference key of the recent-emoji list.
 */
package com.valvara.shademoji.model;

public class GlobalConstants {
    /**
     * Preference key of the recently used emoji tags, oldest first.
     */
    public static final String sFavoriteEmojis = "favorite_emojis";
}
