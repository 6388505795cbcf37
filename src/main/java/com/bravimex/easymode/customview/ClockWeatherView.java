/*
 * Shows a clock card, with an optional weather card, inflated from a layout into this FrameLayout.
 * Construction inflates the layout, routes taps on the two cards to a WeatherClickCallback, sets
 * locale-based time and date patterns on the TextClocks, and shows or hides the next-alarm line.
 * The host then calls setType to choose clock-only or clock-and-weather mode, which sets
 * visibility and rescales text for the screen height and font scale, and calls setWeatherInfo to
 * fill the weather card. setOnClick should be called before either card is tapped, since both
 * click handlers call the stored listener.
 */
package com.bravimex.easymode.customview;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.bravimex.easymode.weather.WeatherInfo;
import com.bravimex.easymode.util.Logger;
import com.bravimex.easymode.util.WeatherIconHelper;
import com.bravimex.easymode1.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class ClockWeatherView extends FrameLayout{
	private FrameLayout rootView;
	private LinearLayout clockView;
	private TextClock timeClock;
	private TextClock dayClock;
	private TextClock weekClock;
	private TextView alarmText;
	private ImageView alarmIcon;
	private RelativeLayout weatherView;
	private ImageView weatherIcon;
	private TextView temperatureText;
	private TextView cityText;
	private TextView weatherText;
	/**
	 * Kept from construction for string lookups, resources and the alarm service.
	 */
	private Context context;
	/**
	 * Receives taps on the clock card and the weather card; stays null until setOnClick is called.
	 */
	private WeatherClickCallback listener;
	public interface WeatherClickCallback {
		void onClockClick();
		void onWeatherClick();
	}
	public void setOnClick(WeatherClickCallback l){
		this.listener = l;
	}
	public ClockWeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public ClockWeatherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	public ClockWeatherView(Context context) {
		super(context);
		initViews(context);
	}

    /**
     * Shared by all three constructors. Inflating with this view as root attaches the layout's
     * views to it, so the findViewById calls below search them; every later method relies on the
     * fields filled here.
     */
    private void initViews(Context context) {
    	this.context = context;
    	LayoutInflater inflater = LayoutInflater.from(context);
    	rootView = (FrameLayout) inflater.inflate(R.layout.clockweather_view, this);
    	clockView = (LinearLayout) rootView.findViewById(R.id.clockview);
    	clockView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClockClick();
			}
		});
    	timeClock = (TextClock) rootView.findViewById(R.id.weather_time);
        // The 12-hour pattern carries styling spans for the am/pm marker; the 24-hour pattern is a
        // plain string resource.
        timeClock.setFormat12Hour(buildAmPmFormat(context));
        timeClock.setFormat24Hour(getResources().getString(R.string.lock_screen_24_hour_format));
        dayClock = (TextClock) rootView.findViewById(R.id.weather_day);
        // Both formats get the same month-day pattern, so the date line does not change with the
        // 24-hour setting.
        dayClock.setFormat12Hour(getFormattedWeek());
        dayClock.setFormat24Hour(getFormattedWeek());
        weekClock = (TextClock) rootView.findViewById(R.id.weather_week);
        alarmText = (TextView) rootView.findViewById(R.id.weather_alarmclock);
        alarmIcon = (ImageView) rootView.findViewById(R.id.alarmicon);
        weatherView = (RelativeLayout) rootView.findViewById(R.id.weatherview);
        weatherView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onWeatherClick();
			}
		});
        weatherIcon = (ImageView) rootView.findViewById(R.id.weathericon);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature);
        cityText = (TextView) rootView.findViewById(R.id.city);
        weatherText = (TextView) rootView.findViewById(R.id.weathertext);
        // Runs after alarmText and alarmIcon are found, so the alarm line starts out shown or
        // hidden without the boot-time wait.
        setAlarm(false);
	}
    private CharSequence buildAmPmFormat(Context context) {
        final Resources res = getResources();
        final int amPmFontSize = (int) res.getDimension(R.dimen.main_ampm_font_size);
        String skeleton = "hma"; // Default 12 hr format.
        // Asks the locale for its best pattern for hour, minute and am/pm, then swaps each space
        // for a hair space (U+200A) so the parts sit closer together.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton).replaceAll(" ", "\u200A");
        // Locate the am/pm marker
        final int amPmPos = pattern.indexOf('a');
        // Locales whose pattern has no 'a' get the plain pattern with no spans.
        if (amPmPos == -1) {
            // No am/pm
            return pattern;
        }

        // Create a formatter for the am/pm.
        float ampmScaleFraction = res.getFraction(R.fraction.ampm_font_size_scale, 1, 1);
        // The four spans cover only the one-character marker in the pattern, setting its size,
        // normal style and sans-serif face.
        final Spannable sp = new SpannableString(pattern);
        sp.setSpan(new RelativeSizeSpan(ampmScaleFraction), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new StyleSpan(Typeface.NORMAL), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new TypefaceSpan("sans-serif"), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(amPmFontSize), amPmPos, amPmPos + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // When any marker is longer than three letters, the whole pattern is shrunk by the reduced
        // scale fraction so the time still fits.
        if (hasLongAmPm()) {
            float reducedClockFontSizeScale = res.getFraction(
                    R.fraction.reduced_clock_font_size_scale, 1, 1);
            sp.setSpan(new RelativeSizeSpan(reducedClockFontSizeScale), 0,
                    pattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    private boolean hasLongAmPm() {
        final String[] amPm = new DateFormatSymbols().getAmPmStrings();
        for (String s : amPm) {
            // Dots are ignored, so "a.m." counts as two letters and is not long.
            if (s.replace(".", "").length() > 3) {
                return true;
            }
        }
        return false;
    }
    /**
     * Picks a text scale from the screen height in pixels and the system font scale, then hands it
     * to applyTextScale. With a font scale other than 1, the factor 1/fontScale cancels the
     * enlargement that sp units apply; for example fontScale 1.25 gives 0.8, which becomes 0.64 at
     * 850 pixels high, 0.56 at 700 pixels, and stays 0.8 above 899 pixels.
     */
    public void scaleForType(int type) {
        Resources res = getResources();
        if (res != null) {
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Logger.debug("CLOCK VIEW","dm.heightPixels; = " + dm.heightPixels);
	        Configuration config = res.getConfiguration();
	        if (config != null) {
		        Logger.debug("CLOCK VIEW","configuration.fontScale = " + config.fontScale);
		        // At the default font scale, any height up to 899 pixels uses 0.8 and taller
		        // screens use 1.0.
		        if (config.fontScale == 1.0f) {
		        	if (dm.heightPixels<900 && dm.heightPixels>800) {
		        		applyTextScale(type, 0.8f);
		        	} else if (dm.heightPixels<=800) {
		        		applyTextScale(type, 0.8f);
		        	} else {	        		
			        	applyTextScale(type, 1.0f);
		        	}
		        } else {
		        	float scale = 1/config.fontScale;
		        	if (dm.heightPixels<900 && dm.heightPixels>800) {
	    	        	applyTextScale(type, 0.8f*scale);
	    	        } else if (dm.heightPixels<=800) {
	    	        	applyTextScale(type, 0.7f*scale);
	    	        } else {
	    	        	applyTextScale(type, scale);
	    	        }
		        }
	        }
        }
    }
    
    /**
     * Sizes are base sp values times scale, e.g. type 1 at 0.8 gives a 52.8sp time. Type 0 sets
     * only the clock texts and leaves the weather texts untouched; any other type changes nothing.
     */
    private void applyTextScale(int type, float scale) {
    	Logger.verbose("CLOCK VIEW","type = " + type + " : scale = " + scale);
        if (type==1) {        	
        	timeClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 66*scale);
        	dayClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*scale);
        	weekClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*scale);
        	alarmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*scale);
        	temperatureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32*scale);
        	cityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18*scale);
        	weatherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14*scale);        
        } else if (type==0) {
        	timeClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80*scale);
        	dayClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16*scale);
        	weekClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16*scale);
        	alarmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16*scale);
        }
    }
    
    /**
     * type:
     * 0: clock
     * 1: clock and weather
     * @param type
     */
    public void setType(int type) {
    	// Only 0 and 1 take effect; other values leave visibility and text sizes as they were.
    	switch (type) {
    	case 0:
    		weatherView.setVisibility(View.GONE);
    		clockView.setVisibility(View.VISIBLE);
    		scaleForType(0);
    		break;
		case 1:
			// Adds top padding above the clock card for the combined layout.
			clockView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.weatherview_toppadding), 0, 0);
			weatherView.setVisibility(View.VISIBLE);
			clockView.setVisibility(View.VISIBLE);
			scaleForType(1);
			break;
		default:
			break;
		}
    }
    
    public void setWeatherInfo(WeatherInfo info) {
    	temperatureText.setText(info.getTemperature());
    	cityText.setText(info.getCity());
    	Drawable weatherIconDrawable = loadWeatherIcon(info.getWeatherCode());
    	weatherIcon.setImageDrawable(weatherIconDrawable);
    	// A city of "N/A" blanks the description instead of showing a fallback.
    	if (info.getCity().equals("N/A")) {
    		weatherText.setText("");
    	} else {
    		// An empty description falls back to a string resource chosen from the weather code.
    		String weather = info.getWeatherText().equals("") ? context.getString(WeatherIconHelper.getWeatherTextRes(info.getWeatherCode())) : info.getWeatherText();
    		weatherText.setText(weather);
        }
    }
    
    /**
     * Loads the icon resource for the weather code with no theme. Only vector icons are tinted,
     * and only when the helper returns a nonzero color resource id; SRC_IN paints the icon's shape
     * in that color.
     */
    private Drawable loadWeatherIcon(int acc){
    	Logger.debug("ClockWeatherView","acc = " +acc);
		Drawable weatherIcon;
		Resources resources = context.getResources();
		weatherIcon = resources.getDrawable(WeatherIconHelper.getIconRes(acc), null);
		if (weatherIcon instanceof VectorDrawable) {	            
	            int color = WeatherIconHelper.getIconColorRes(acc);	            
	            if (color != 0)
	            weatherIcon.setColorFilter(resources.getColor(color), PorterDuff.Mode.SRC_IN);	            
	    }
		return weatherIcon;
	}
    
    public void setAlarm(boolean isBootUp){
    	String alarm = getNextAlarmText(isBootUp);
    	Logger.debug("CLOCK VIEW","alarm = " + alarm);
    	// Text and icon are shown or hidden together; a null or empty alarm string hides both.
    	if (alarmText != null && alarm != null && alarm.length()>0) {
    		alarmText.setVisibility(View.VISIBLE);
        	alarmIcon.setVisibility(View.VISIBLE);
    		alarmText.setText(alarm);
    	} else {
        	alarmText.setVisibility(View.GONE);
        	alarmIcon.setVisibility(View.GONE);
        }
    }
    /**
     * Returns null when no alarm clock is scheduled. With isBootUp true it first sleeps two
     * seconds on the calling thread before querying AlarmManager; an interrupt only prints the
     * stack trace and carries on.
     */
    private String getNextAlarmText(boolean isBootUp){
    	if(isBootUp) {
    		try{
    		Thread.sleep(2000);
    		}catch(InterruptedException e){
    			e.printStackTrace();
    		}
    	}
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();	
    	Logger.debug("CLOCK VIEW","info = " + (info == null));
    	if(info != null) {
    		long triggerTime = info.getTriggerTime();
    		Logger.debug("CLOCK VIEW","triggerTime " + triggerTime);
    		// Calendar uses the default time zone, so the formatted day and time are local.
    		Calendar c = Calendar.getInstance();
    		c.setTimeInMillis(triggerTime);
    		return formatAlarmTime(context, c);
    	}
    	return null;
    }
    
    /**
     * Joins the locale's short weekday with the alarm time, using hour-minute when the device uses
     * 24-hour time and hour-minute-am/pm otherwise; in a US English locale this gives e.g. "Mon
     * 7:30 AM".
     */
    private static String formatAlarmTime(Context context,
            final Calendar calendar) {
        String skeleton = "E";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        String dateString = (String) DateFormat.format(pattern, calendar);
        skeleton = DateFormat.is24HourFormat(context) ? "Hm" : "hma";
        pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        String clockString = (String) DateFormat.format(pattern, calendar);
        return dateString + " " + clockString;
    }
    
    /**
     * Returns a pattern, not formatted text; the TextClock applies it to the current date as the
     * clock ticks.
     */
    private static String getFormattedWeek(){
    	String skeleton = "MMM dd";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return pattern;
    }
}
