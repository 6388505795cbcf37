/*
 * Turns an event name and its parameters into one info-level log line under the tag
 * AnalyticsUtils.
 */
package com.bravimex.easymode.util;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the analytics service, which is not part of this app: each event is written to the
 * log with its parameters.
 */
public class AnalyticsUtils {
    public static void logEvent(Context context, String event, Bundle params) {
        StringBuilder text = new StringBuilder(event);
        if (params != null) {
            for (String key : params.keySet()) {
                // Each parameter is appended as " key=value", as in "open page=home". The order
                // follows the Bundle's key set, which is not defined.
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        LogUtils.log("AnalyticsUtils", text.toString());
    }
}
