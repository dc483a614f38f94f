/*
 * Asks the PackageManager for this package's enabled setting and treats every state except the two
 * disabled ones tested here as enabled.
 */
package com.brinedor.weather.widget;

import android.content.pm.PackageManager;

/**
 * Tells whether this app's package is enabled: a user or an admin may disable it.
 */
public class AppEnabledChecker {

    public static boolean isEnabled() {
        App app = App.getInstance();
        int state = app.getPackageManager().getApplicationEnabledSetting(app.getPackageName());
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }
}
