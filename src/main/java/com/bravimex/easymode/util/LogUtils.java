/*
 * Thin wrappers that pass tag and message straight to the matching android.util.Log level.
 * logException behaves the same as the three-argument logError.
 */
package com.bravimex.easymode.util;

import android.util.Log;

/**
 * The app's log calls, all under android.util.Log.
 */
public class LogUtils {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
