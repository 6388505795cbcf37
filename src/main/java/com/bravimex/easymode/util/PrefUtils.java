/*
 * Every call fetches the named preference file from the context. Integers live in "easymode", and
 * the first-entry flags, through the methods ending in 2, live in "easymode2". Writes use apply,
 * so the new value is visible in memory at once and reaches disk later.
 */
package com.bravimex.easymode.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in shared preferences: notification counts under the package names, and the
 * first-entry flags in a second file.
 */
public class PrefUtils {
    /**
     * Each package name is the key for that app's notification count. NotificationListener writes
     * it, and the badge listener in LauncherActivity reads it.
     */
    public static final String facebookPackage = "com.facebook.katana";
    public static final String whatsappPackage = "com.whatsapp";
    public static final String contactFragmentFirstEnter = "contact_fragment_first_enter";
    public static final String appManageFirstEnter = "app_manage_first_enter";

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context, "easymode").getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context, "easymode").edit().putInt(key, value).apply();
    }

    /** The listener hears each change of the counts; the preferences hold it weakly. */
    public static void registerListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Only the "easymode" file is watched, so changes to the flags in "easymode2" never reach
        // the listener.
        prefs(context, "easymode").registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context, "easymode").unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Each file keeps its own map, so the same key in both files never collides.
     */
    public static boolean getBoolean2(Context context, String key, boolean defValue) {
        return prefs(context, "easymode2").getBoolean(key, defValue);
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        prefs(context, "easymode2").edit().putBoolean(key, value).apply();
    }
}
