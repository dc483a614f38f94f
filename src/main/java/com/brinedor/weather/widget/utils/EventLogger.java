/*
 * Writes each event string to logcat at info level under a single tag.
 */
package com.brinedor.weather.widget.utils;

import android.util.Log;

public class EventLogger {

    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
