/*
 * Both public methods build a view intent for a calendar URI and pass it to start. start launches
 * the intent in a new task and only logs when no activity handles it.
 */
package com.bravimex.easymode.home.schedule;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.bravimex.easymode.util.LogUtils;

/**
 * Opens a calendar event, or the calendar at today, in the calendar app.
 */
public class ScheduleHelper {
    public static void openEvent(Context context, long eventId) {
        start(context, new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)));
    }

    public static void openCalendar(Context context) {
        // Builds CONTENT_URI/time/<now in milliseconds>, which asks the calendar app to open at
        // that moment.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        start(context, new Intent(Intent.ACTION_VIEW, builder.build()));
    }

    private static void start(Context context, Intent intent) {
        // Needed when the context is not an activity, such as an application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Swallowed, so on a device without a calendar app the call only logs.
            LogUtils.logException("ScheduleHelper", "no calendar app", e);
        }
    }
}
