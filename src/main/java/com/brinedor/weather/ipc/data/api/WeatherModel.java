/*
 * Holds the current weather as a city, a description, an icon number and a Celsius temperature.
 * Its Celsius-to-Fahrenheit conversion is shared with the daily forecast.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The current weather the main app gives: temperatures in degrees Celsius, Fahrenheit derived.
 */
public class WeatherModel implements Serializable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public static double toFahrenheit(double celsius) {
        // The math stays in doubles, so nothing is rounded here. For example, 21.7 gives 21.7 * 9
        // / 5 + 32 = 71.06, and -3.6 gives 25.52.
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }
}
