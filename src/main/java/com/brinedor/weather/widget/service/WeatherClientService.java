/*
 * A started service that turns intents into work. Request actions bind to the main app's weather
 * service and send it one Messenger request. Click actions are forwarded to WidgetProvider, or
 * they open the main app or its store page. The reply arrives on the main looper and is handled in
 * order: the set goes to WeatherDataStore, the config to App and the background path to the prefs,
 * and then the set is broadcast for drawing. While the service lives, it also keeps the screen
 * on/off receiver registered.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.utils.PrefsUtils;
import com.brinedor.weather.widget.utils.WidgetStateUtils;

/**
 * The widget's client of the main weather app: asks its weather service for data over a Messenger,
 * keeps the answer and hands it to WidgetProvider, and carries out the widget's clicks.
 */
public class WeatherClientService extends Service {
    /** The main app's weather service, bound with the main app's package set. */
    public static final String ACTION_WEATHER_SERVICE = "com.brinedor.weather.ipc.WEATHER_SERVICE";
    /** A request; the reply's data holds INTENT_KEY_DATA, KEY_WEATHER_CONFIG and, when set, KEY_LASTEST_WIDGET_BACKGROUND. */
    public static final int MSG_REQUEST_WEATHER = 1;
    /**
     * The Bundle key under which the reply carries the WeatherConfig.
     */
    public static final String KEY_WEATHER_CONFIG = "KEY_WEATHER_CONFIG";

    private ScreenListenerReceiver screenListenerReceiver;

    public static void startWithAction(Context context, String action) {
        // Each call delivers one intent to onStartCommand; onCreate runs only when the service is
        // not already running.
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen broadcasts reach only receivers registered at run time.
        screenListenerReceiver = new ScreenListenerReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action is ignored, and an unknown action falls through the
        // switch without effect.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.weather.widget.farmtownservice.REQUEST_WEATHER_DAT":
                case PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM: {
                    requestWeather();
                    break;
                }
                case "com.weather.widget.farmtown.CLICK_REFRESH":
                case "com.weather.widget.farmtown.CLICK_SKIN": {
                    WidgetProvider.sendActionBroadcast(this, action);
                    break;
                }
                case "com.weather.widget.farmtown.CLICK_WIDGET": {
                    // Without the main app, the click opens the main app's store page through a
                    // market: link instead.
                    if (WidgetStateUtils.isMainAppInstalled(this)) {
                        new WidgetProvider().launchMainApp(this);
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK is required because a Service is not an activity
                        // context.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + WidgetStateUtils.MAIN_APP))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
                }
                case "com.weather.widget.farmtown.CLICK_SETTING": {
                    new WidgetProvider().launchMainApp(this);
                    break;
                }
            }
        }
        // With START_NOT_STICKY, a service that is killed is not recreated only to receive a null
        // intent.
        return START_NOT_STICKY;
    }

    private void requestWeather() {
        // Without the main app there is nothing to bind to, so the request is dropped silently.
        if (!WidgetStateUtils.isMainAppInstalled(this)) return;
        // An implicit service intent must name a package, or bindService rejects it.
        Intent intent = new Intent(ACTION_WEATHER_SERVICE).setPackage(WidgetStateUtils.MAIN_APP);
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection is captured so that both the reply handler and the failure path
                // can unbind it, which leaves one binding per request.
                final ServiceConnection connection = this;
                Message request = Message.obtain(null, MSG_REQUEST_WEATHER);
                // The reply handler runs on the main looper, so onWeather and the unbind happen on
                // the main thread.
                request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message reply) {
                        onWeather(reply.getData());
                        unbindService(connection);
                    }
                });
                try {
                    new Messenger(service).send(request);
                } catch (RemoteException e) {
                    // When the send fails no reply will come, so the binding is released here.
                    unbindService(connection);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    private void onWeather(Bundle data) {
        // Set before any read, so the Bundle can unmarshal this app's Parcelable and Serializable
        // classes.
        data.setClassLoader(getClassLoader());
        WeatherSetModel weatherSetModel = data.getParcelable("INTENT_KEY_DATA");
        WeatherDataStore.getInstance(this).setWeatherSetModel(weatherSetModel);
        App.getInstance().setWeatherConfig((WeatherConfig) data.getSerializable(KEY_WEATHER_CONFIG));
        String background = data.getString("KEY_LASTEST_WIDGET_BACKGROUND");
        if (background != null) {
            PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background);
        }
        // The cast selects the Parcelable overload of putExtra; because WeatherSetModel is also
        // Serializable, the call would otherwise be ambiguous.
        sendBroadcast(new Intent("com.weather.widget.farmtown.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", (Parcelable) weatherSetModel));
    }
}
