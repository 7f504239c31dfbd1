/*
 * Wraps one private SharedPreferences file with typed getters and setters. It stores the emoji
 * size, the size-adjust switch, the shift and period click times, the last saved file name, and
 * string lists under caller-chosen keys. Lists are stored as JSON array text. Every setter writes
 * through apply, so later reads in this process see the new value at once while the disk write
 * happens in the background.
 */
package com.valvara.shademoji.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The keyboard's saved settings and state, kept in SharedPreferences.
 */
public class Preferences {
    private static final String PREFS_NAME = "shademoji";
    private static final String KEY_EMOJI_SIZE = "current_emoji_size";
    private static final String KEY_SIZE_ADJUSTMENT = "size_adjustment_enabled";
    private static final String KEY_SHIFT_TIMESTAMP = "shift_key_clicked_timestamp";
    private static final String KEY_PERIOD_TIMESTAMP = "period_key_clicked_timestamp";
    private static final String KEY_LAST_SAVED_FILE = "last_saved_file_name";

    private SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The list stored under the key in its saved order, or an empty list.
     */
    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // A missing key reads as "[]" and gives an empty list. Text that is not a JSON array
            // is logged and also gives an empty list, because the exception is caught before any
            // element is added.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        // The JSON text keeps list order, so a list of "1002" then "1000" reads back in that same
        // order.
        prefs.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /**
     * Seek-bar progress of the size panel, 0 to its maximum.
     */
    public int getCurrentEmojiSize() {
        // Gives 50 until a size has been saved.
        return prefs.getInt(KEY_EMOJI_SIZE, 50);
    }

    public void setCurrentEmojiSize(int size) {
        prefs.edit().putInt(KEY_EMOJI_SIZE, size).apply();
    }

    public boolean getSizeAdjustmentEnableStatus() {
        // Gives false until the switch has been saved.
        return prefs.getBoolean(KEY_SIZE_ADJUSTMENT, false);
    }

    public void setSizeAdjustmentEnableStatus(boolean enabled) {
        prefs.edit().putBoolean(KEY_SIZE_ADJUSTMENT, enabled).apply();
    }

    public void setShiftKeyClickedTimeStamp() {
        // Stores wall-clock milliseconds, so a change to the system clock between two clicks
        // changes their difference.
        prefs.edit().putLong(KEY_SHIFT_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public long getPeriodKeyClickedTimeStamp() {
        // Gives 0 if the period key has never been clicked.
        return prefs.getLong(KEY_PERIOD_TIMESTAMP, 0);
    }

    public void setPeriodKeyClickedTimeStamp() {
        prefs.edit().putLong(KEY_PERIOD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public String getLastSavedFileName() {
        // Gives the empty string when no file has been saved yet.
        return prefs.getString(KEY_LAST_SAVED_FILE, "");
    }

    public void setLastSavedFileName(String fileName) {
        prefs.edit().putString(KEY_LAST_SAVED_FILE, fileName).apply();
    }
}
