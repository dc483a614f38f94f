/*
 * Keeps widget data fresh with a repeating alarm of about 30 minutes, and turns the periodic-alarm
 * action into a weather data request to WeatherClientService. schedulePeriodicRefresh requests
 * data at once, then replaces any existing alarm. cancelPeriodicRefresh removes it. Both build
 * their PendingIntent from the same service component, action and request code 0, which is how
 * cancel finds the alarm that schedule set. onReceive and schedulePeriodicRefresh do nothing
 * unless AppEnabledChecker.isEnabled() is true.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.utils.WidgetStateUtils;
import com.brinedor.weather.widget.AppEnabledChecker;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {


    public static final long LONG_DELAY_MS = 1000000L;
    public static final int SECOND_MS = 1000;
    public static final int MINUTE_MS = 60 * SECOND_MS;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final int HOUR_MS = 60 * MINUTE_MS;

    public static final String ACTION_PERIODIC_ALARM = "com.weather.widget.farmtown.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Needs the app enabled, the widget active and a non-null intent; otherwise the broadcast
        // is dropped without a trace.
        if (AppEnabledChecker.isEnabled() && WidgetStateUtils.isWidgetActive(context) && intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_PERIODIC_ALARM: {
                        WeatherClientService.startWithAction(context, "com.weather.widget.farmtownservice.REQUEST_WEATHER_DAT");
                        break;
                    }
                }
            }
        }
    }


    public static void schedulePeriodicRefresh(Context context) {
        if (AppEnabledChecker.isEnabled()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //立即发送一个数据请求
            WeatherClientService.startWithAction(context, "com.weather.widget.farmtownservice.REQUEST_WEATHER_DAT");
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Cancelling first leaves a single alarm however often install, screen-on, widget
            // update or refresh clicks call this, and each call restarts the 30-minute countdown.
            alarmManager.cancel(pendingIntent);
            // Elapsed realtime counts from boot including sleep, and the WAKEUP type can wake the
            // device. The first run is 30 × 60,000 = 1,800,000 ms from now, then about every
            // 1,800,000 ms, since inexact alarms may be batched by the system.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30 * MINUTE_MS,
                    30 * MINUTE_MS,
                    pendingIntent);
        }
    }

    public static void cancelPeriodicRefresh(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same component, action and request code as in schedulePeriodicRefresh, so it refers to
        // the alarm set there.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
