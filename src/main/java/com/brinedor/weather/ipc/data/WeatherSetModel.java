/*
 * Pairs the current weather with the daily forecast. In a Parcel both parts travel as Serializable
 * values, so writeToParcel and CREATOR must write and read them in the same order: current weather
 * first, forecast second.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.io.Serializable;

/**
 * One answer of the main app: the current weather and the daily forecast. Parcelable to travel in
 * intents and messages, Serializable to be kept in a file.
 */
public class WeatherSetModel implements Parcelable, Serializable {
    private final WeatherModel weatherModel;
    private final WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.dailyModel = dailyModel;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either part may be null: writeSerializable records a null and readSerializable gives it
        // back, so a set without current weather survives the trip.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // The casts follow the write order above; swapping the two reads would throw
            // ClassCastException.
            return new WeatherSetModel((WeatherModel) in.readSerializable(), (WeatherDailyModel) in.readSerializable());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
