/*
 * Drives the home-screen weather widget. It draws WeatherSetModel data into RemoteViews, binds the
 * buttons to WeatherClientService actions, and handles the custom actions that the receivers and
 * this class broadcast. Data comes in through the update-weather action or, in onUpdate, from
 * WeatherDataStore. updateWidget pushes a full update to every instance and then merges the saved
 * background on top. The install, removal, refresh and skin actions push partial updates that
 * change only the views they set. Enabling and updating the widget start the periodic refresh.
 * Disabling it stops WeatherClientService and cancels the alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.utils.BitmapUtils;
import com.brinedor.weather.widget.utils.WidgetStateUtils;
import com.brinedor.weather.widget.utils.ColorUtils;
import com.brinedor.weather.widget.utils.PrefsUtils;
import com.brinedor.weather.widget.utils.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set by updateWidget once a model with a WeatherModel arrives, so onUpdate stops redrawing
     * from the store; it lives on this instance only.
     */
    private boolean weatherLoaded = false;
    /**
     * Re-read from preferences on each applyWidgetBackground call and handed to
     * BitmapUtils.loadBitmap.
     */
    private String lastWidgetBackground;

    public WidgetProvider() {
        super();
    }

    /**
     * The intent carries only an action, with no package or component, so delivery depends on
     * which receivers register for it. A send failure is printed and not rethrown.
     */
    public static void sendActionBroadcast(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into onUpdate, onEnabled, onDeleted
        // and onDisabled; the custom actions fall through to the switch below.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.weather.widget.farmtown.ACTION_UPDATE_WEATHER": {
                // The id is not used by updateWidget, which updates every instance through the
                // ComponentName, so -1 here and 0 in onUpdate behave the same.
                updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            }
            case "com.weather.widget.farmtown.INSTALLED_MAINAPP": {
                // A fresh RemoteViews holding only the settings button and click changes; the
                // partial update leaves all other views as they are.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                bindSettingIcon(context, remoteViews);
                bindWidgetClick(context, remoteViews);
                partiallyUpdateWidget(context, remoteViews);
                break;
            }
            case "com.weather.widget.farmtown.REMOVE_MAINAPP": {
                EventLogger.logEvent("移除主天气app");
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // Both this pair and the install pair attach the same CLICK_WIDGET intent to
                // relativeLayout. Only the settings image and its action differ: logo with
                // CLICK_WIDGET here, settings icon with CLICK_SETTING on install.
                bindSettingsLogo(context, remoteViews);
                bindRelativeLayoutClick(context, remoteViews);
                partiallyUpdateWidget(context, remoteViews);
                break;
            }
            case "com.weather.widget.farmtown.CLICK_REFRESH": {
                EventLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            }
            case "com.weather.widget.farmtown.CLICK_SKIN": {
                applyWidgetBackground(context);
                break;
            }

        }
    }

    private void applyWidgetBackground(Context context) {
        lastWidgetBackground = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A missing or empty value means no background was chosen, and the widget keeps its layout
        // background.
        if (null == lastWidgetBackground || lastWidgetBackground.equals("")) return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewBitmap(R.id.widget_background,
                BitmapUtils.scaleBitmap(BitmapUtils.loadBitmap(lastWidgetBackground),
                        2));
        partiallyUpdateWidget(context, remoteViews);
    }

    // A partial update is merged into what the widget shows, where a full one replaces all of it.
    private static void partiallyUpdateWidget(Context context, RemoteViews remoteViews) {
        // Takes every placed instance of this provider; with none, the id array is empty and
        // nothing is updated.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //设置定时刷新
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        //尚未加载天气时显示已有的天气数据
        if (!weatherLoaded) {
            // Draws the last stored model, so the widget shows data instead of a bare layout until
            // a fresh update arrives.
            WeatherSetModel weatherSetModel = WeatherDataStore.getInstance(context).getWeatherSetModel();
            if (null != weatherSetModel) {
                updateWidget(context, 0, weatherSetModel);
            }
        }


    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        // The service is stopped and the alarm cancelled only here, when the last widget instance
        // is removed.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void refreshWidget(final Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The spinner is driven by time, not by the data reply: the icon comes back 5,000 ms later
        // whether or not new data has arrived.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // This is what actually fetches data; it also restarts the 30-minute alarm.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        final Timer timer = new Timer();
        // This runs on the Timer's own thread and pushes a separate update that only restores the
        // icon, then ends that thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdateWidget(context, remoteViews);
                timer.cancel();
            }
        };
        // Each click makes its own Timer. With two clicks 3 s apart, the first timer restores the
        // icon at 5 s, while the second request may still be loading.
        timer.schedule(task, 5000);
        partiallyUpdateWidget(context, remoteViews);

    }

    //更新界面显示
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        // A null set or a null WeatherModel leaves the widget untouched. weatherLoaded is set
        // before the config check, so a missing config still stops later onUpdate redraws.
        if (null == weatherSetModel) return;

        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (null == weatherModel) return;

        weatherLoaded = true;

        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (null == weatherConfig) return;


        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        //设置默认按钮
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        //城市名称
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());

        //天气信息
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());


        // Pixel size for the temperature bitmap. Unit 0 takes the Celsius fields and any other
        // value the Fahrenheit ones. The int cast truncates toward zero, so 21.8 shows as "21°"
        // and -3.7 as "-3°".
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        if (weatherConfig.getTemperatureUnit() == 0) {
            //摄氏度
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), ColorUtils.getTypeface(), textSize, Color.WHITE));
        } else {
            //华氏度
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), ColorUtils.getTypeface(), textSize, Color.WHITE));
        }


        //给控制按钮onclick事件
        bindControlButtons(context, remoteViews);


        WeatherDailyModel dailyModel = weatherSetModel.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {

            List<WeatherDailyModel.WeatherDailyInfo> lst;
            // Caps the forecast at five entries; subList is a view on the model's list, not a
            // copy.
            if (dailyModel.getWeathers().size() > 5) {
                lst = dailyModel.getWeathers().subList(0, 5);
            } else {
                lst = dailyModel.getWeathers();
            }

            // Clears linearLayout so it holds only the rows added below.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < lst.size(); ++i) {
                WeatherDailyModel.WeatherDailyInfo info = lst.get(i);

                // The first entry fills max_min on the main view. Each later entry becomes an item
                // row, so five entries give four rows and a single entry gives none. For example,
                // 25.6 and 14.2 render as "25°/14°".
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                } else {

                    RemoteViews remoteViewsItem = new RemoteViews(context.getPackageName(), R.layout.item);

                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViewsItem.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        remoteViewsItem.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }

                    remoteViewsItem.setTextViewText(R.id.item_week, DateUtils.getWeekDay(info.getDt()));
                    remoteViewsItem.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, remoteViewsItem);
                }
            }
        }

        // A ComponentName update replaces the views of every instance. The background goes on
        // afterward as a partial update, because this full update would otherwise leave only the
        // layout's default background.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);

        //设置小部件皮肤
        applyWidgetBackground(context);
    }

    //获取天气图标Res
    public int getWeatherIconRes(int weatherIcon) {
        // Codes not listed, including 0, negatives and anything above 19, fall back to clear.
        // Several codes share an icon: 11 to 14 and 19 all give rain, and 15, 17 and 18 give snow.
        int ret = R.mipmap.clear;
        switch (weatherIcon) {
            case 1:
                ret = R.mipmap.nt_clear;
                break;  //晴天（夜间）

            case 2:
                ret = R.mipmap.fewclouds;
                break;  //少云(白天)

            case 3:
                ret = R.mipmap.nt_fewclouds;
                break; //少云（夜间）

            case 4:
                ret = R.mipmap.scatteredclouds;
                break;    //散云(白天)

            case 5:
                ret = R.mipmap.nt_scatteredclouds;
                break; //散云（夜间）

            case 6:
                ret = R.mipmap.brokenclouds;
                break; //多云

            case 7:
                ret = R.mipmap.brokenclouds;
                break; //多云

            case 8:
                ret = R.mipmap.fog;
                break; //雾

            case 9:
                ret = R.mipmap.fog;
                break; //雾

            case 10:
                ret = R.mipmap.hazy;
                break; //霾

            case 11:
                ret = R.mipmap.rain;
                break; //雨

            case 12:
                ret = R.mipmap.rain;
                break; //雨

            case 13:
                ret = R.mipmap.rain;
                break;   //雨

            case 14:
                ret = R.mipmap.rain;
                break;   //雨

            case 15:
                ret = R.mipmap.snow;
                break;   //雪

            case 16:
                ret = R.mipmap.tstorms;
                break;   //雷电

            case 17:
                ret = R.mipmap.snow;
                break;   //雪

            case 18:
                ret = R.mipmap.snow;
                break;   //雪

            case 19:
                ret = R.mipmap.rain;
                break;   //雨
        }
        return ret;
    }

    //启动主界面
    public void launchMainApp(Context context) {
        // A missing package or launch activity gives a null intent; the NullPointerException is
        // caught and printed, and nothing starts.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置按钮显示天气logo
    public void bindSettingsLogo(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // All the buttons use request code 0. Their PendingIntents stay apart only because
            // their actions differ, so every CLICK_WIDGET binding shares one PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.farmtown.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示天气设置按钮
    public void bindSettingIcon(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.farmtown.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    //设置小部件点击事件
    public void bindRelativeLayoutClick(Context context, RemoteViews remoteViews) {
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.farmtown.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置小部件点击事件
    public void bindWidgetClick(Context context, RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.farmtown.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * All the clicks go into the caller's remoteViews and apply only when the caller pushes it.
     */
    private void bindControlButtons(Context context, RemoteViews remoteViews) {
        // The installed check runs separately for each pair. If the main app is present, both take
        // the settings icon and CLICK_WIDGET; if not, both take the logo and the relativeLayout
        // binding.
        if (!WidgetStateUtils.isMainAppInstalled(context)) {
            bindSettingsLogo(context, remoteViews);
        } else {
            bindSettingIcon(context, remoteViews);
        }
        if (!WidgetStateUtils.isMainAppInstalled(context)) {
            bindRelativeLayoutClick(context, remoteViews);
        } else {
            bindWidgetClick(context, remoteViews);
        }
        //点击更换背景
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        // Skin and refresh clicks go to WeatherClientService, not straight to this provider, the
        // same as the other buttons.
        skinIntent.setAction("com.weather.widget.farmtown.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        //点击刷新
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.farmtown.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
