package com.util.prefs;

import com.base.PreferenceHelper;

/**
 * Time stamps that space out refreshes from the server: a key is stamped after a successful
 * fetch, and the next fetch is due once the given number of days has passed.
 */
public class AppPrefs {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * True when key was never stamped, or at least days days have passed since.
     */
    public static boolean needUpdate(int days, String key) {
        String stamp = PreferenceHelper.getInstance().getString(key);
        long last;
        try {
            last = Long.parseLong(stamp);
        } catch (NumberFormatException e) {
            return true;
        }
        return System.currentTimeMillis() - last >= days * DAY_MILLIS;
    }

    /**
     * Stamps key with the current time.
     */
    public static void markUpdated(String key) {
        PreferenceHelper.getInstance().putString(key, String.valueOf(System.currentTimeMillis()));
    }
}
