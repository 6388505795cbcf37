/*
 * Spot-checks how WeatherUtils maps numeric weather codes to description strings, icons and icon
 * colours, comparing against resource ids from the app's R class for codes taken from several
 * ranges.
 */
package com.bravimex.easymode.util;

import static org.junit.Assert.assertEquals;

import com.bravimex.easymode1.R;

import org.junit.Test;

public class WeatherUtilsTest {

    @Test
    public void weatherCodesFallIntoTheirCategories() {
        assertEquals(R.string.weather_sunny, WeatherUtils.getWeatherDescription(1));
        assertEquals(R.string.weather_sunny, WeatherUtils.getWeatherDescription(33));
        assertEquals(R.string.weather_cloudy, WeatherUtils.getWeatherDescription(7));
        assertEquals(R.string.weather_rain, WeatherUtils.getWeatherDescription(40));
        assertEquals(R.string.weather_snow, WeatherUtils.getWeatherDescription(22));
        assertEquals(R.drawable.ic_weather_snow, WeatherUtils.getWeatherIcon(44));
        assertEquals(R.color.weather_blue, WeatherUtils.getWeatherIconColor(12));
        // Code 0 is expected to get the cloudy icon.
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIcon(0));
    }
}
