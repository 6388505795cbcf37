/*
 * Queries the weather provider once and turns its first row into a WeatherInfo whose temperatures
 * carry a degree sign. When there is no data or a runtime failure, it falls back to a placeholder.
 * The icon, colour and description lookups all go through category, whose result indexes three
 * parallel resource arrays.
 */
package com.bravimex.easymode.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bravimex.easymode.model.WeatherInfo;
import com.bravimex.easymode1.R;

/**
 * Reads the current weather from the weather app's provider and maps its weather codes (1 to 44)
 * onto a few plain categories: sunny, cloudy, rain and snow.
 */
public class WeatherUtils {
    private static final String TAG = "WeatherUtils";

    /**
     * Authority, content URI and column names of the weather provider; the tests insert rows
     * through these same constants.
     */
    public static class WeatherNewUri {
        public static final String AUTHORITY = "com.bravimex.weather.provider";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/weather");
        public static final String CITY = "city";
        public static final String TEMPERATURE = "temperature";
        public static final String LOW = "low";
        public static final String HIGH = "high";
        public static final String PHRASE = "phrase";
        public static final String ACC_CODE = "acc_code";
    }

    /**
     * The category values double as indices into ICONS, COLORS and DESCRIPTIONS, so each array
     * must list its entries in this order.
     */
    private static final int SUNNY = 0;
    private static final int CLOUDY = 1;
    private static final int RAIN = 2;
    private static final int SNOW = 3;
    private static final int[] ICONS = {R.drawable.ic_weather_sunny, R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow};
    private static final int[] COLORS = {R.color.weather_sunny, R.color.weather_cloudy,
            R.color.weather_blue, R.color.weather_snow};
    private static final int[] DESCRIPTIONS = {R.string.weather_sunny, R.string.weather_cloudy,
            R.string.weather_rain, R.string.weather_snow};

    /**
     * The first row of the provider, or a WeatherInfo named noWeatherText when there is none.
     */
    public static WeatherInfo queryWeather(ContentResolver resolver, String noWeatherText) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(WeatherNewUri.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String code = text(cursor, WeatherNewUri.ACC_CODE);
                // An empty code becomes 0, which category maps to cloudy; a non-numeric code
                // throws, and the catch below turns that into the fallback.
                return new WeatherInfo(text(cursor, WeatherNewUri.CITY),
                        degrees(text(cursor, WeatherNewUri.TEMPERATURE)),
                        degrees(text(cursor, WeatherNewUri.LOW)),
                        degrees(text(cursor, WeatherNewUri.HIGH)),
                        text(cursor, WeatherNewUri.PHRASE),
                        code.isEmpty() ? 0 : Integer.parseInt(code));
            }
        } catch (RuntimeException e) {
            // Provider errors and number parse failures land here alike; the finally block still
            // closes the cursor before the fallback is returned.
            LogUtils.logException(TAG, "queryWeather", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached with no cursor, an empty cursor or after an error: the city slot carries
        // noWeatherText, every other text is empty, and the code is 0.
        return new WeatherInfo(noWeatherText, "", "", "", "", 0);
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) and a SQL NULL both read as an empty string, so callers
        // never get null.
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    private static String degrees(String value) {
        // Empty stays empty so an absent temperature gets no stray degree sign; "21" becomes
        // "21°".
        return value.isEmpty() ? "" : value + "°";
    }

    /**
     * Tests the sunny, rain and snow ranges in that order and lets everything else, including 0,
     * negatives and codes above 44, fall through to cloudy; code 14 lies in 12 to 18 and gives
     * RAIN.
     */
    private static int category(int acc) {
        if ((acc >= 1 && acc <= 5) || acc == 30 || acc == 33 || acc == 34) {
            return SUNNY;
        }
        if ((acc >= 12 && acc <= 18) || (acc >= 39 && acc <= 42)) {
            return RAIN;
        }
        if ((acc >= 19 && acc <= 29) || acc == 31 || acc == 43 || acc == 44) {
            return SNOW;
        }
        return CLOUDY;
    }

    public static int getWeatherIcon(int acc) {
        return ICONS[category(acc)];
    }

    public static int getWeatherIconColor(int acc) {
        return COLORS[category(acc)];
    }

    public static int getWeatherDescription(int acc) {
        return DESCRIPTIONS[category(acc)];
    }
}
