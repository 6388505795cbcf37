/*
 * Holds one event read from the calendar provider and turns its start time into display text for
 * the current locale.
 */
package com.bravimex.easymode.home.schedule.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;

/**
 * One calendar event: its id in the calendar provider, title and start time.
 */
public class ScheduleEvent {
    public long id;
    public String title;
    public long start;
    public boolean allDay;

    public String getTitle() {
        return title;
    }

    /**
     * The start date, with the time unless the event lasts all day.
     */
    public String getDateText(Context context) {
        // The skeletons name only the fields, and getBestDateTimePattern chooses their order and
        // separators for the locale. All-day events show only month and day; other events add hour
        // and minute, in 24-hour form or with AM/PM as the device is set.
        String skeleton = allDay ? "MMM dd"
                : (DateFormat.is24HourFormat(context) ? "MMM dd Hm" : "MMM dd hma");
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return DateFormat.format(pattern, start).toString();
    }
}
