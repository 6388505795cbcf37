/*
 * One query returns the upcoming events as ScheduleEvent objects. Without permission, or on a
 * provider error, the caller gets an empty or partly filled list, never an exception.
 */
package com.bravimex.easymode.home.schedule;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.bravimex.easymode.home.schedule.model.ScheduleEvent;
import com.bravimex.easymode.util.LogUtils;

import java.util.ArrayList;

/**
 * Reads the events that have not started yet from the calendar provider, earliest first.
 */
public class ScheduleRepository {
    /**
     * This order fixes the column indices 0 to 3 that queryEvents reads.
     */
    private static final String[] PROJECTION = {
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.ALL_DAY};

    /**
     * Empty without READ_CALENDAR. All-day events are left out unless includeAllDay is set.
     */
    public static ArrayList<ScheduleEvent> queryEvents(Context context, boolean includeAllDay) {
        ArrayList<ScheduleEvent> events = new ArrayList<>();
        // Context.checkSelfPermission needs API 23. Without the permission the query is not
        // attempted.
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return events;
        }
        // With includeAllDay false, the selection reads "dtstart >= ? AND allDay = 0".
        String selection = CalendarContract.Events.DTSTART + " >= ?"
                + (includeAllDay ? "" : " AND " + CalendarContract.Events.ALL_DAY + " = 0");
        // The bound value is the current time in milliseconds, the unit that DTSTART is stored in,
        // so an event that started a minute ago is already left out.
        String[] args = {String.valueOf(System.currentTimeMillis())};
        // The try-with-resources closes the cursor; a null cursor skips both the loop and the
        // close.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                PROJECTION, selection, args, CalendarContract.Events.DTSTART + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                ScheduleEvent event = new ScheduleEvent();
                event.id = cursor.getLong(0);
                event.title = cursor.getString(1);
                event.start = cursor.getLong(2);
                // ALL_DAY is stored as 1 or 0.
                event.allDay = cursor.getInt(3) == 1;
                events.add(event);
            }
        } catch (RuntimeException e) {
            LogUtils.logException("ScheduleRepository", "queryEvents", e);
        }
        return events;
    }
}
