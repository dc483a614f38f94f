/*
 * Holds the list of forecast days, each with a time, a Celsius high and low, and an icon number.
 * Fahrenheit values are computed on demand through WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The daily forecast the main app gives, today first.
 */
public class WeatherDailyModel implements Serializable {
    private final ArrayList<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        // The list is copied into an ArrayList, which is Serializable, so any List implementation
        // can be passed in. A null list throws NullPointerException here.
        this.weathers = new ArrayList<>(weathers);
    }

    public List<WeatherDailyInfo> getWeathers() {
        // Returns the held list itself, so changes made through it alter this model.
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        /**
         * @param dt the day as unix time in seconds; temperatures in degrees Celsius
         */
        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Example: a tempMax of 20 gives 20 * 9 / 5 + 32 = 68.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
