/*
 * Holds one WeatherSetModel in memory and mirrors it to a Java-serialized file in the app's files
 * directory. The single instance, built through getInstance, reads the file once in its
 * constructor. Later reads come from memory, and each set rewrites the whole file.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the main app's last weather set in the app's own files, so that it outlives a restart.
 */
public class WeatherDataStore {
    private static WeatherDataStore instance;

    private final File file;
    private WeatherSetModel weatherSetModel;

    private WeatherDataStore(Context context) {
        // A missing file makes the FileInputStream throw FileNotFoundException, an IOException, so
        // a first run leaves weatherSetModel null.
        file = new File(context.getFilesDir(), "weather_set");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            weatherSetModel = (WeatherSetModel) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Nothing stored yet, or nothing readable: the widget waits for the main app.
        }
    }

    /**
     * Synchronized so that two first callers cannot build two instances that each read the file.
     */
    public static synchronized WeatherDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataStore(context.getApplicationContext());
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        this.weatherSetModel = weatherSetModel;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(weatherSetModel);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
