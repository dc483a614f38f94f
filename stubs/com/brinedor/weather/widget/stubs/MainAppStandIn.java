/*
 * Unlike a real install, only the launcher activity is added to the package manager; the weather
 * service is known to bindService alone, so a package-manager query for that service finds nothing
 * here.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.WidgetStateUtils;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the main weather app, which this machine lacks. install() does for Robolectric what
 * installing it does: its package with a launcher activity, and its weather service for
 * bindService. The service answers each request with the weather in the given file, read at that
 * moment (stubs/sample-weather.properties shows the form).
 */
public class MainAppStandIn {
    private static final String MAIN_APP = WidgetStateUtils.MAIN_APP;

    public static void install(Application app, String weatherFile) {
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message request) {
                try {
                    Message reply = Message.obtain();
                    reply.setData(answer(weatherFile));
                    request.replyTo.send(reply);
                } catch (IOException | RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WeatherClientService.ACTION_WEATHER_SERVICE).setPackage(MAIN_APP),
                new ComponentName(MAIN_APP, MAIN_APP + ".WeatherService"), service.getBinder());
    }

    private static Bundle answer(String weatherFile) throws IOException {
        Properties weather = new Properties();
        try (Reader in = new FileReader(weatherFile)) {
            weather.load(in);
        }
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; weather.containsKey("day" + i); i++) {
            String[] day = weather.getProperty("day" + i).trim().split("\\s+");
            days.add(new WeatherDailyModel.WeatherDailyInfo(Long.parseLong(day[0]),
                    Double.parseDouble(day[1]), Double.parseDouble(day[2]), Integer.parseInt(day[3])));
        }
        WeatherModel now = new WeatherModel(weather.getProperty("city"), weather.getProperty("description"),
                Integer.parseInt(weather.getProperty("icon")), Double.parseDouble(weather.getProperty("temperature")));
        Bundle data = new Bundle();
        data.putParcelable("INTENT_KEY_DATA", new WeatherSetModel(now, new WeatherDailyModel(days)));
        data.putSerializable(WeatherClientService.KEY_WEATHER_CONFIG,
                new WeatherConfig(Integer.parseInt(weather.getProperty("unit"))));
        data.putString("KEY_LASTEST_WIDGET_BACKGROUND", weather.getProperty("background"));
        return data;
    }
}
