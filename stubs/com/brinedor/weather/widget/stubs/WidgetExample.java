/*
 * Unlike a launcher, which gives the widget only its cell's bounds, this host measures and draws
 * the widget over the whole screen the qualifiers set: 320 by 180 dp at xhdpi, or 640 by 360
 * pixels.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: plays the host's part for one widget. It installs the main app's stand-in with the
 * weather of -Dweather=file, places the widget as a launcher does, runs what the widget starts,
 * then prints the texts the widget shows and saves its picture as target/widget.png.
 * Run: mvn test -Dtest=WidgetExample -Dweather=stubs/sample-weather.properties
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h180dp-xhdpi")
public class WidgetExample {

    @Test
    public void showWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainAppStandIn.install(app, System.getProperty("weather", "stubs/sample-weather.properties"));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        SystemHost.settle(app);

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        print(widget);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/widget.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
