/*
 * Routes a provider-wide update to each placed widget as a full replacement, and reapplies partial
 * updates onto the views shown.
 */
package com.brinedor.weather.widget.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the launcher's part of AppWidgetManager, which Robolectric lacks: an update for a
 * provider reaches every placed widget of that provider and replaces all that it showed, while a
 * partial update is merged into it (named in robolectric.properties).
 */
@Implements(AppWidgetManager.class)
public class LauncherAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        setAlwaysRecreateViewsDuringUpdate(true);
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }
}
