/*
 * An immutable value that holds the current weather exactly as given to its constructor: the name,
 * temperature, low, high, phrase and accCode. Each getter returns its field unchanged, and nothing
 * can alter a field after construction.
 */
package com.bravimex.easymode.model;

/**
 * Current weather for the weather card. Temperatures are display strings such as "21°".
 */
public class WeatherInfo {
    private final String name;
    private final String temperature;
    private final String low;
    private final String high;
    private final String phrase;
    private final int accCode;

    public WeatherInfo(String name, String temperature, String low, String high, String phrase,
                       int accCode) {
        this.name = name;
        this.temperature = temperature;
        this.low = low;
        this.high = high;
        this.phrase = phrase;
        this.accCode = accCode;
    }

    public String getName() {
        return name;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getLow() {
        return low;
    }

    public String getHigh() {
        return high;
    }

    public String getPhrase() {
        return phrase;
    }

    public int getAccCode() {
        return accCode;
    }
}
