/*
 * Every accessor opens the same private preferences file by name and reads or writes one key.
 * Writes go through apply, so the new value is seen at once in this process while the disk write
 * happens in the background.
 */
package de.velnerex.crm.core.persistence.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store of the app (settings, user information, flags), kept in a private preferences
 * file apart from the default preferences. It outlives a logout, so an offline login finds the
 * last app settings again.
 */
public class PersistenceLogicController {

    /**
     * Renaming this opens a different file, and the values stored under the old name are no longer
     * found.
     */
    public static final String PREFERENCES_NAME = "PersistenceLogicController";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The default comes back only for a missing key; a key stored with another type makes the read
     * throw ClassCastException.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void persistString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void persistBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Int and long are separate types here: a value written with persistInt must be read with
     * getInt.
     */
    public static void persistInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void persistLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }
}
