/*
 * Unlike the system, which keeps one running service instance and numbers each start anew, run
 * builds a new WeatherClientService per start, always with start id 1, and never destroys it.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the system's part that Robolectric only records: it runs the started services.
 */
public class SystemHost {

    /** Runs one start of WeatherClientService, then the main looper. */
    public static void run(Intent intent) {
        Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and each service started meanwhile, until nothing is left. Robolectric
     * also records bindService's intents, which name no component: those are left to the binder.
     */
    public static void settle(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null) {
                run(started);
            }
        }
    }

    /**
     * Broadcasts an install or removal as the system does. Robolectric registers the manifest's
     * receivers by their actions alone, so their "package" data scheme is put back first.
     */
    public static void packageChanged(Application app, String action, String packageName) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = receiver.getIntentFilter();
            if (filter.hasAction(action) && !filter.hasDataScheme("package")) {
                filter.addDataScheme("package");
            }
        }
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
