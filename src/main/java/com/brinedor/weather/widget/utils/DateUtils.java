/*
 * Formats a unix time in seconds as an abbreviated weekday; the seconds are multiplied by 1000
 * because Date takes milliseconds.
 */
package com.brinedor.weather.widget.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The short weekday name ("Mon") of a unix time in seconds, in the device's zone and language.
     */
    public static String getWeekDay(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
