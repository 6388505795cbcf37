/*
 * Shows one schedule entry as a tappable card that inflates its layout into itself and displays
 * either the event's title and date text or, with no event, today's localized month and day beside
 * a prompt string. A tap hands whatever event is currently held, possibly null, to the listener
 * registered through setScheduleClick. The click handler calls that listener directly, so it has
 * to be set before the first tap.
 */
package com.bravimex.easymode.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravimex.easymode.home.schedule.model.ScheduleEvent;
import com.bravimex.easymode1.R;

import java.util.Calendar;
import java.util.Locale;

public class CalendarWidgetView extends LinearLayout {
    private Context context;
    private LinearLayout container;
    private ScheduleEvent scheduleEvent;
    private TextView dateText;
    private TextView contentText;
    private ScheduleClickListener scheduleClickListener;

    public interface ScheduleClickListener{
        void onScheduleClick(ScheduleEvent e);
    }

    public CalendarWidgetView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflating with this view as the root attaches the layout's children here and returns the
        // root itself, so container is this view and the click listener covers the whole widget.
        container = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.canlendar_widget_view,this);
        dateText = (TextView) container.findViewById(R.id.schedule_date);
        contentText =(TextView) container.findViewById(R.id.schedule_content);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is read at tap time, so the listener receives whatever
                // setScheduleEvent stored last, which can be null.
                scheduleClickListener.onScheduleClick(scheduleEvent);
            }
        });
    }

    public void setScheduleClick(ScheduleClickListener l){
        scheduleClickListener = l;
    }

    public void setScheduleEvent(ScheduleEvent event) {
        scheduleEvent = event;
        if (this.scheduleEvent != null) {
            contentText.setText(scheduleEvent.getTitle());
            dateText.setText(scheduleEvent.getDateText(context));
        } else {
            // getBestDateTimePattern rearranges the month-day skeleton into the default locale's
            // order and separators, so the placeholder date follows local conventions.
            String skeleton = "MMM dd";
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
            String date = DateFormat.format(pattern, Calendar.getInstance()).toString();
            dateText.setText(date);
            contentText.setText(context.getString(R.string.add_schedule));
        }
    }
}
