/*
 * Carries the temperature unit chosen in the main app. It is Serializable so that it can travel as
 * a Bundle value and be read back with getSerializable.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * The main app's display settings that the widget follows.
 */
public class WeatherConfig implements Serializable {
    private final int temperatureUnit;

    /**
     * @param temperatureUnit 0 for Celsius, any other value for Fahrenheit
     */
    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
