/*
 * Loads the widget's temperature typeface from assets through App's instance, creating a new
 * Typeface on every call.
 */
package com.brinedor.weather.widget.utils;

import android.graphics.Typeface;

import com.brinedor.weather.widget.App;

public class ColorUtils {

    /**
     * The widget's temperature font, from the app's assets.
     */
    public static Typeface getTypeface() {
        return Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/DejaVuSans-ExtraLight.ttf");
    }
}
