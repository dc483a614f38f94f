/*
 * Checks state outside the widget: whether the main app's package is installed, and whether any
 * WidgetProvider widget is placed on a host.
 */
package com.brinedor.weather.widget.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class WidgetStateUtils {
    public static final String MAIN_APP = "com.brinedor.temperature.weather";

    public static boolean isMainAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // return means the package is installed.
            context.getPackageManager().getPackageInfo(MAIN_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True while at least one widget of WidgetProvider is placed.
     */
    public static boolean isWidgetActive(Context context) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
    }
}
