package com.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide settings store over the default SharedPreferences. {@link #init(Context)} is called
 * once by the Application; after that {@link #getInstance()} needs no context.
 */
public class PreferenceHelper {

    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Opens the store; called from the Application's onCreate. */
    public static void init(Context context) {
        instance = new PreferenceHelper(context);
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    /** Returns the stored string, or "" when the key is absent. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /** Returns the stored flag, or false when the key is absent. */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /** Returns the stored number, or 0 when the key is absent. */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Stores a Boolean or Integer under its own type; any other value is stored as its string
     * (null removes the key).
     */
    public void put(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else {
            putString(key, value == null ? null : value.toString());
        }
    }
}
