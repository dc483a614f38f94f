/*
 * Robolectric tests that drive the widget from outside by placing widgets, sending broadcasts and
 * clicking views, then read the drawn views back through the shadow AppWidgetManager. Each
 * numbered test covers one job: the alarm, drawing, the exchange with the main app, package
 * changes, clicks, screen-on throttling and teardown. The WeatherDataStore singleton is cleared by
 * reflection before each test, so the store file is read afresh.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.stubs.MainAppStandIn;
import com.brinedor.weather.widget.stubs.SystemHost;
import com.brinedor.weather.widget.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode runs the real Paint and Bitmap code, so measured text widths and decoded
 * image sizes are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    private static final String MAIN_APP = "com.brinedor.temperature.weather";
    private static final String REQUEST = "com.weather.widget.farmtownservice.REQUEST_WEATHER_DAT";
    private static final long NOON = 1797422400L; // Wednesday 2026-12-16 12:00 UTC

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
    private int widget;

    @Before
    public void resetDataStore() throws Exception {
        // With the static instance cleared, the next getInstance builds a new store that reads the
        // file again, as after a process restart; the file itself is kept.
        Field instance = WeatherDataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Day i has max 20 + i and min 10 - i in Celsius, one day apart per step, and the current
     * temperature is 21.7. For example, day 1 has 21 and 9.
     */
    private static WeatherSetModel set(String city, int days) {
        List<WeatherDailyModel.WeatherDailyInfo> daily = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            daily.add(new WeatherDailyModel.WeatherDailyInfo(NOON + i * 86400L, 20 + i, 10 - i, 11));
        }
        return new WeatherSetModel(new WeatherModel(city, "Light rain", 11, 21.7), new WeatherDailyModel(daily));
    }

    private void installMainApp() throws Exception {
        // These values come back in job 3: day0's -1.5 and -8.2 Celsius show as 29°/17° because
        // unit=1 means Fahrenheit.
        File file = new File(app.getFilesDir(), "weather.properties");
        Files.writeString(file.toPath(), "city=Oslo\ndescription=Snow showers\nicon=15\ntemperature=-3.6\nunit=1\n"
                + "background=/sdcard/skin.png\nday0=" + NOON + " -1.5 -8.2 15\nday1=" + (NOON + 86400) + " 2 -4 6\n");
        MainAppStandIn.install(app, file.getPath());
    }

    private void place(int unit) {
        // A negative unit skips setting a config, so the app has none unless one was stored
        // before; several tests rely on that.
        if (unit >= 0) App.getInstance().setWeatherConfig(new WeatherConfig(unit));
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        // idle() runs whatever the placement posted to the main looper before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // Broadcasts are delivered on the main looper, so idle() is needed before their effects
        // can be checked.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void draw(WeatherSetModel set) {
        // The cast selects the Parcelable overload, which matches the broadcast that
        // WeatherClientService.onWeather sends.
        broadcast(new Intent("com.weather.widget.farmtown.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", (Parcelable) set));
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The service start that a click on the widget makes. */
    private Intent click(int id) {
        // Cleared first so that the returned intent is the one this click started, not one left
        // over from placement.
        shadowOf(app).clearStartedServices();
        // performClick returns false when no click listener ran, so this also asserts that the
        // view has a click handler.
        assertTrue(view(id).performClick());
        return shadowOf(app).getNextStartedService();
    }

    private Intent startedService() {
        // Idles first so that starts posted by pending broadcasts are recorded; null means no
        // service start was made.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private String startedActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // An intent aimed at the main app is matched by its package, and the store link by its
        // data string.
        return started.getPackage() != null ? started.getPackage() : started.getDataString();
    }

    @Test // job 1
    public void placingArmsTheAlarmRequestsDataAndDrawsTheCachedSet() {
        // The set is stored before placing and the main app is absent, so the drawing checked
        // below can only come from the cache.
        WeatherDataStore.getInstance(app).setWeatherSetModel(set("Porto", 2));
        place(0);
        // The alarm's PendingIntent is unwrapped to check that it starts WeatherClientService with
        // the periodic action.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM, alarm.getAction());
        assertEquals(WeatherClientService.class.getName(), alarm.getComponent().getClassName());
        assertEquals(REQUEST, startedService().getAction());
        assertEquals("Porto", text(R.id.city));
        assertEquals("20°/10°", text(R.id.max_min));
    }

    @Test // job 2
    public void updateDrawsTheSetInFahrenheitWithAtMostFourRows() {
        // Unit 1 is Fahrenheit, so day0's 20/10 Celsius shows as 68°/50° (20 * 9 / 5 + 32 = 68).
        place(1);
        draw(set("Porto", 7));
        assertEquals("Porto", text(R.id.city));
        assertEquals("Light rain", text(R.id.weather_des));
        assertEquals("68°/50°", text(R.id.max_min));
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertTrue(((BitmapDrawable) ((ImageView) view(R.id.temp)).getDrawable()).getBitmap().getWidth() > 1);
        ViewGroup rows = (ViewGroup) view(R.id.linearLayout);
        // Seven days are given but only four rows are drawn. The first row holds day 1's 21/9
        // Celsius, which is 69.8 and 48.2, shown as 69° and 48°. So the rows start at day 1 and
        // the values are cut to whole degrees.
        assertEquals(4, rows.getChildCount());
        assertEquals("Thu", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText().toString());
        assertEquals("69°/48°", ((TextView) rows.getChildAt(0).findViewById(R.id.item_temp)).getText().toString());
        // A three-day set then yields two rows, so the rows are rebuilt rather than appended.
        draw(set("Braga", 3));
        assertEquals(2, ((ViewGroup) view(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void nothingIsDrawnWithoutSetCurrentWeatherOrConfig() {
        // The three draws each lack one part: first the config, then the set, then the current
        // weather. After all three, the city is still empty and the loading/error view is still
        // visible.
        place(-1);
        draw(set("Porto", 2));
        App.getInstance().setWeatherConfig(new WeatherConfig(0));
        draw(null);
        draw(new WeatherSetModel(null, set("Porto", 2).getDailyModel()));
        assertEquals("", text(R.id.city));
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
    }

    @Test // job 3
    public void weatherFromTheMainAppIsStoredAndDrawn() throws Exception {
        installMainApp();
        place(-1);
        SystemHost.settle(app);
        assertEquals("Oslo", text(R.id.city));
        assertEquals("Snow showers", text(R.id.weather_des));
        // 29°/17° is day0's -1.5/-8.2 Celsius in Fahrenheit (29.3 and 17.24), so the config from
        // the reply, with unit 1, was applied.
        assertEquals("29°/17°", text(R.id.max_min));
        // The first row is day 1's 2/-4 Celsius, which is 35.6 and 24.8, shown as 35° and 24°.
        assertEquals("35°/24°", ((TextView) view(R.id.linearLayout).findViewById(R.id.item_temp)).getText().toString());
        assertEquals("/sdcard/skin.png", PrefsUtils.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
        // No binding is left, so the reply path unbound its connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Dropping the instance and asking again proves that the set was written to the file, not
        // only held in memory.
        resetDataStore();
        assertEquals("Oslo", WeatherDataStore.getInstance(app).getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test
    public void withoutTheMainAppNothingIsAskedOrDrawn() {
        place(-1);
        SystemHost.settle(app);
        // Without the main app, requestWeather returns before binding, so no connection exists and
        // the store stays empty.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(WeatherDataStore.getInstance(app).getWeatherSetModel());
        assertEquals("", text(R.id.city));
    }

    @Test // job 4
    public void installingTheMainAppSwitchesToSettingsAndLaunchesItOnce() throws Exception {
        place(0);
        installMainApp();
        // The first package-added event launches the main app, and the settings button then sends
        // CLICK_SETTING. A repeated event launches nothing, so the launch happens only once.
        SystemHost.packageChanged(app, Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertEquals(MAIN_APP, startedActivity());
        assertEquals("com.weather.widget.farmtown.CLICK_SETTING", click(R.id.iv_setting).getAction());
        SystemHost.packageChanged(app, Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test // job 5
    public void removingTheMainAppFallsBackToTheWidgetClick() throws Exception {
        installMainApp();
        place(-1);
        SystemHost.settle(app);
        // The package is removed from the shadow PackageManager before the broadcast, so
        // isMainAppInstalled already sees it gone.
        shadowOf(app.getPackageManager()).removePackage(MAIN_APP);
        SystemHost.packageChanged(app, Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        // The drawn weather stays, while both the settings button and the whole widget now send
        // CLICK_WIDGET.
        assertEquals("Oslo", text(R.id.city));
        assertEquals("com.weather.widget.farmtown.CLICK_WIDGET", click(R.id.iv_setting).getAction());
        assertEquals("com.weather.widget.farmtown.CLICK_WIDGET", click(R.id.relativeLayout).getAction());
    }

    @Test // job 6
    public void refreshClickShowsTheSpinnerAndRequestsData() {
        place(0);
        draw(set("Porto", 2));
        // After the refresh click's service intent is run, the city remains, the progress spinner
        // takes the refresh button's place, and a new request is started.
        SystemHost.run(click(R.id.iv_refresh));
        assertEquals("Porto", text(R.id.city));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(REQUEST, startedService().getAction());
    }

    @Test // job 7
    public void skinClickDrawsTheStoredBackgroundAtHalfSize() throws Exception {
        File skin = new File(app.getFilesDir(), "skin.png");
        // A 40-pixel-wide PNG is written so that the drawn background's width can show the
        // halving: 40 / 2 = 20.
        try (FileOutputStream out = new FileOutputStream(skin)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        place(0);
        draw(set("Porto", 2));
        PrefsUtils.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", skin.getPath());
        SystemHost.run(click(R.id.iv_skin));
        assertEquals("Porto", text(R.id.city));
        assertEquals(20, ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap().getWidth());
        // After a new set is drawn, the background keeps its 20-pixel width, so updates keep the
        // chosen skin.
        draw(set("Braga", 2));
        assertEquals(20, ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap().getWidth());
    }

    @Test // job 8
    public void widgetClickOpensTheMainAppOrElseItsStorePage() throws Exception {
        place(0);
        draw(set("Porto", 2));
        // Before the main app is installed, the widget click opens the market link; afterwards the
        // same click opens the main app, matching the branch in onStartCommand.
        SystemHost.run(click(R.id.relativeLayout));
        assertEquals("market://details?id=" + MAIN_APP, startedActivity());
        installMainApp();
        SystemHost.run(click(R.id.relativeLayout));
        assertEquals(MAIN_APP, startedActivity());
    }

    @Test // job 9
    public void settingsClickOpensTheMainApp() throws Exception {
        installMainApp();
        place(-1);
        SystemHost.settle(app);
        // With the main app present, the settings click ends in a launch of it.
        SystemHost.run(click(R.id.iv_setting));
        assertEquals(MAIN_APP, startedActivity());
    }

    @Test // job 10
    public void alarmBroadcastRequestsDataOnlyWhileEnabledAndPlaced() {
        Intent alarm = new Intent(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM);
        broadcast(alarm);
        // With no widget placed, the alarm starts nothing.
        assertNull(startedService());
        PackageManager packages = app.getPackageManager();
        // With the package disabled before placing, placement arms no alarm and the alarm
        // broadcast starts nothing. After the package is re-enabled, the same broadcast requests
        // data.
        packages.setApplicationEnabledSetting(app.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        place(-1);
        broadcast(alarm);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(startedService());
        packages.setApplicationEnabledSetting(app.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        broadcast(alarm);
        assertEquals(REQUEST, startedService().getAction());
    }

    @Test // job 11
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws Exception {
        installMainApp();
        // Only the service is created, which registers the screen receiver; no widget is placed.
        Robolectric.buildService(WeatherClientService.class).create();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST, startedService().getAction());
        // A second screen-on right away falls inside the ten-minute window, so no further request
        // is started.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(startedService());
    }

    @Test // job 12
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        place(-1);
        // The disabled broadcast is aimed at WidgetProvider explicitly. Afterwards no alarm is
        // left and a service stop was recorded.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, WidgetProvider.class)));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
