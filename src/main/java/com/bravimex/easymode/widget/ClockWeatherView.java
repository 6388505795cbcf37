/*
 * Builds the home-screen clock panel: a time and date clock whose sizes adapt to the screen, a
 * line for the next system alarm, and a click hook. init inflates the layout, gives the time clock
 * a span-styled 12-hour format and a resource 24-hour format, then calls setAlarm once. setType
 * and applyFontScale size the texts from the screen height and the system font scale. setAlarm can
 * be called again later to refresh the alarm line.
 */
package com.bravimex.easymode.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode1.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class ClockWeatherView extends FrameLayout {

    private LinearLayout clockView;
    private TextClock timeView;
    private TextClock dayView;
    private TextClock weekView ;
    private TextView alarmText;
    private ImageView alarmIcon;
    private Context context;
    private FrameLayout container;
    private ClickListener clickListener;

    public interface ClickListener {
        void onClockClick();
    }

    public ClockWeatherView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns the 12-hour format for the time clock, with the locale's "h:mm a" pattern and its
     * marker character shrunk through spans.
     */
    private CharSequence buildAmPmText(Context context) {
        Resources res = getResources();
        int amPmFontSize = (int) res.getDimension(R.dimen.main_ampm_font_size);
        String skeleton = "hma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        // Each plain space becomes a hair space, which narrows the gap between the digits and the
        // marker.
        pattern = pattern.replaceAll(" ", "\u200A"); // utilize hair space
        // Build a spannable so that the am/pm will be formatted
        int amPmPos = pattern.indexOf('a');
        // If the locale's 12-hour pattern has no marker character, the plain pattern is returned
        // without styling.
        if (amPmPos == -1) {
            return pattern;
        }
        // With base and parent base both 1, getFraction yields the resource fraction as a plain
        // float multiplier.
        float amPmFontSizeScale = res.getFraction(R.fraction.ampm_font_size_scale, 1, 1);
        Spannable sp = new SpannableString(pattern);
        // All four spans cover only the single marker character, so the digits keep the view's own
        // size and typeface.
        sp.setSpan(new RelativeSizeSpan(amPmFontSizeScale), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new TypefaceSpan("sans-serif"), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(amPmFontSize), amPmPos, amPmPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // When any marker is long, the whole pattern is additionally scaled down so the wider text
        // still fits.
        if (hasLongAmPm()) {
            float clockFontSizeScale = res.getFraction(R.fraction.reduced_clock_font_size_scale, 1, 1);
            sp.setSpan(new RelativeSizeSpan(clockFontSizeScale), 0, pattern.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    /**
     * Joins the abbreviated weekday and the time with one space, using a 24-hour or 12-hour
     * skeleton per the user's setting. In an English locale a 12-hour result looks like "Tue 7:30
     * AM".
     */
    private static String formatAlarmTime(Context context, Calendar cal) {
        String skeleton = "E";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        String weekday = (String) DateFormat.format(pattern, cal);
        boolean is24 = DateFormat.is24HourFormat(context);
        skeleton = is24 ? "Hm" : "hma";
        pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        String time = (String)DateFormat.format(pattern, cal);
        return weekday + " " + time;
    }

    private String loadNextAlarm(boolean waitForSystemUpdate) {
        String alarmTime = null;
        // This blocks the calling thread for 2000 ms before the query. An interruption is only
        // printed, and the query still runs.
        if (waitForSystemUpdate) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A null result means no alarm clock is scheduled, and the method then returns null.
        AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
        LogUtils.logDebug("CLOCK VIEW","info = " + (info == null) );
        if (info != null) {
            long triggerTime = info.getTriggerTime();
            LogUtils.logDebug("CLOCK VIEW","triggerTime " + triggerTime);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(triggerTime);
            alarmTime = formatAlarmTime(context, cal);
        }
        return alarmTime;
    }

    private void init(Context context) {
        this.context = context;
        container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.clockweather_view,this);
        clockView = (LinearLayout) container.findViewById(R.id.clockview);
        clockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClockClick();
            }
        });
        timeView = (TextClock) container.findViewById(R.id.weather_time);
        timeView.setFormat12Hour(buildAmPmText(context));
        // TextClock picks between the two formats by the system 24-hour setting, so both must be
        // set.
        timeView.setFormat24Hour(getResources().getString(R.string.lock_screen_24_hour_format));
        dayView = (TextClock) container.findViewById(R.id.weather_day);
        // The date clock gets the same pattern for both hour settings, so the date looks identical
        // in either mode.
        dayView.setFormat12Hour(getDayPattern());
        dayView.setFormat24Hour(getDayPattern());
        weekView = (TextClock) container.findViewById(R.id.weather_week);
        alarmText = (TextView)container.findViewById(R.id.weather_alarmclock);
        alarmIcon = (ImageView)container.findViewById(R.id.alarmicon);
        // This runs after alarmText and alarmIcon are looked up, because setAlarm changes both.
        setAlarm(false);
        // The date line is shown only on small screens. When the context is not an Activity, the
        // layout's own visibility is left unchanged.
        if (this.context instanceof Activity) {
            final boolean isSmallScreen = AppUtils.isSmallScreen((Activity)this.context);
            View dateInfo = clockView.findViewById(R.id.date_info);
            dateInfo.setVisibility(isSmallScreen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A marker counts as long when it exceeds three characters once dots are removed. For example,
     * "a.m." reduces to "am" (2) and is not long.
     */
    private boolean hasLongAmPm() {
        final String[] amPm = (new DateFormatSymbols()).getAmPmStrings();
        for (String string : amPm) {
            if (string.replace(".", "").length() > 3) {
                return true;
            }
        }
        return false;
    }

    private static String getDayPattern() {
        String skeleton = "MMM dd";
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    /**
     * Type 1 uses base sizes of 66 and 14 sp, and type 0 uses 80 and 16 sp, each times f. Other
     * types change nothing. For example, type 0 with f 0.8 gives 64 sp for the time and 12.8 sp
     * for the rest.
     */
    private void setClockTextSize(int type, float f) {
        LogUtils.logError("CLOCK VIEW", "type = " + type + " : scale = " + f);
        if (type == 1) {
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 66 * f);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  14 * f);
            weekView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * f);
            alarmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * f);
        } else if (type == 0) {
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80 * f);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * f);
            weekView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * f);
            alarmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * f);
        }
    }
    // Scales the clock text by screen height, compensating for the system font scale
    public void applyFontScale(int type) {
        Resources res = getResources();
        if (res != null) {
            DisplayMetrics dm = res.getDisplayMetrics();
            int heightPixels = dm.heightPixels;
            LogUtils.logDebug("CLOCK VIEW","dm.heightPixels; = " + heightPixels);
            Configuration config = res.getConfiguration();
            if (config != null) {
                LogUtils.logDebug("CLOCK VIEW","configuration.fontScale = " + config.fontScale);
                // At the default font scale, screens up to 899 px tall get 0.8 and taller ones get
                // 1.0.
                if (config.fontScale == 1.0f) {
                    if ((heightPixels < 900) && (heightPixels > 800)) {
                        setClockTextSize(type, 0.8f);
                    } else if (heightPixels <= 800) {
                        setClockTextSize(type, 0.8f);
                    } else {
                        setClockTextSize(type, 1.0f);
                    }
                } else {
                    // sp sizes are multiplied by the system font scale, so dividing by it first
                    // keeps on-screen size fixed. For example, at fontScale 1.25 and 1920 px, s is
                    // 0.8, and type 0 sets 64 sp, which renders like 80 sp at the default scale.
                    // Screens of 800 px or less use 0.7 on this path.
                    float s = 1/config.fontScale;
                    if ((heightPixels < 900) && (heightPixels > 800)) {
                        setClockTextSize(type, s * 0.8f);
                    } else if (heightPixels <= 800) {
                        setClockTextSize(type, s * 0.7f);
                    } else {
                        setClockTextSize(type, s);
                    }
                }
            }
        }
    }

    /**
     * The alarm line and its icon are shown together only for a non-empty alarm string and hidden
     * together otherwise. Passing true delays the lookup as loadNextAlarm does.
     */
    public void setAlarm(boolean waitForSystemUpdate) {
        String alarm = loadNextAlarm(waitForSystemUpdate);
        LogUtils.logDebug("CLOCK VIEW","alarm = " + alarm);
        if ((alarmText != null) && (alarm != null) && (alarm.length() > 0)) {
            alarmText.setVisibility(View.VISIBLE);
            alarmIcon.setVisibility(View.VISIBLE);
            alarmText.setText(alarm);
        } else {
            alarmText.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
        }
    }

    public void setOnClick(ClickListener l) {
        clickListener = l;
    }

    /**
     * Types 0 and 1 both show the clock and size its text. Type 1 also adds top padding from
     * resources, and any other value leaves the view as it is.
     */
    public void setType(int type) {
        switch (type) {
            case 0:
                clockView.setVisibility(View.VISIBLE);
                applyFontScale(type);
                break;
            case 1:
                clockView.setPadding(0,
                        getResources().getDimensionPixelSize(R.dimen.weatherview_toppadding), 0, 0);
                clockView.setVisibility(View.VISIBLE);
                applyFontScale(type);
                break;
            default:
                break;
        }
    }
}
