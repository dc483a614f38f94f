/*
 * Listens for install and removal of the main weather app's package and tells the widget through
 * WidgetProvider.sendActionBroadcast. The install path runs only while the stored
 * "first_installed" flag is unset. It sets the flag, broadcasts the installed action and, if
 * WidgetStateUtils reports the main app present, launches it and starts the periodic refresh
 * through PeriodicRefreshReceiver. Removal only logs and broadcasts the removal action; it does
 * not clear the flag, so in this code a reinstall skips the install path.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.utils.WidgetStateUtils;
import com.brinedor.weather.widget.utils.PrefsUtils;

public class InstallationReceiver extends BroadcastReceiver {


    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts name the package in a package: URI, so without data there is nothing
        // to match.
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            Uri uri = intent.getData();
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED: {
                    // For a package: URI the scheme-specific part is the bare package name.
                    String pkgName = uri.getSchemeSpecificPart();
                    if ("com.brinedor.temperature.weather".equals(pkgName)) {
                        if (!PrefsUtils.getBoolean(context, "first_installed", false)) {
                            // Stored before the broadcast and launch, so later installs skip this
                            // block even if the launch below fails.
                            PrefsUtils.putBoolean(context, "first_installed", true);
                            EventLogger.logEvent("激活天气主app");
                            WidgetProvider.sendActionBroadcast(context, "com.weather.widget.farmtown.INSTALLED_MAINAPP");
                            if (WidgetStateUtils.isMainAppInstalled(context)) {
                                //打开Main App
                                PackageManager packageManager = context.getPackageManager();
                                // getLaunchIntentForPackage returns null when the package has no
                                // launch activity; that exception, like any start failure, is
                                // swallowed, and the refresh below is still scheduled.
                                try {
                                    Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                    // NEW_TASK is required because a receiver's context is not an
                                    // Activity.
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(launchIntent);
                                } catch (Exception e) {
                                }
                                //安装完毕后启动定时刷新
                                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                            }
                        }
                    }
                    break;
                }
                case Intent.ACTION_PACKAGE_REMOVED: {
                    String pkgName = uri.getSchemeSpecificPart();
                    if ("com.brinedor.temperature.weather".equals(pkgName)) {
                        EventLogger.logEvent("移除主天气app");
                        WidgetProvider.sendActionBroadcast(context, "com.weather.widget.farmtown.REMOVE_MAINAPP");
                    }
                    break;
                }
            }
        }
    }
}
