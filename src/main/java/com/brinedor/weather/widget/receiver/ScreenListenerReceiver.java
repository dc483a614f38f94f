/*
 * Refreshes the widget when the screen turns on, at most once per THROTTLE_MS, measured against a
 * time kept under the "screen_on" preference. With the main app installed it restarts the periodic
 * refresh, which also requests data at once. Without the main app it sends WidgetProvider the
 * click-refresh action. Screen-off and other actions are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.utils.WidgetStateUtils;
import com.brinedor.weather.widget.utils.PrefsUtils;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = ScreenListenerReceiver.class.getSimpleName();
    /**
     * 10 minutes = 600,000 ms, the minimum gap between screen-on refreshes.
     */
    private static final long THROTTLE_MS = 10 * PeriodicRefreshReceiver.MINUTE_MS;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON: {
                        refreshOnScreenOn(context);
                        break;
                    }
                    case Intent.ACTION_SCREEN_OFF: {
                        break;
                    }
                    default:{
                    }
                }
            }
        }
    }

    private void refreshOnScreenOn(Context context) {
        // A default of 0 lets the first screen-on through. With 1,000,000 stored and now
        // 1,500,000, the gap of 500,000 is under 600,000, so nothing happens.
        long lastTime = PrefsUtils.getLong(context, "screen_on", 0L);
        long newTime = System.currentTimeMillis();
        if (newTime - lastTime >= THROTTLE_MS) {
            // Written only when a refresh runs, so the window counts from the last refresh, not
            // from the last screen-on.
            PrefsUtils.putLong(context, "screen_on", newTime);
            if (WidgetStateUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendActionBroadcast(context, "com.weather.widget.farmtown.CLICK_REFRESH");
            }
        }
    }
}
