/*
 * Keeps the current WeatherConfig in memory and its unit in the widget prefs, so getWeatherConfig
 * can rebuild the config lazily after a process restart. onCreate publishes the instance that
 * static helpers read.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.utils.PrefsUtils;

/**
 * The widget's application: holds the main app's last config, whose unit is kept in the prefs so
 * that a cached weather set can be drawn after a restart.
 */
public class App extends Application {
    private static App instance;
    private WeatherConfig weatherConfig;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        if (weatherConfig == null) {
            // Any negative value, including the -1 default for a key never stored, leaves the
            // config null, and null is then returned.
            int unit = PrefsUtils.getInt(this, "temperature_unit", -1);
            if (unit >= 0) {
                weatherConfig = new WeatherConfig(unit);
            }
        }
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
        PrefsUtils.putInt(this, "temperature_unit", weatherConfig.getTemperatureUnit());
    }
}
