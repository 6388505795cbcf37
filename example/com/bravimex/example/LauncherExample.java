/*
 * Runs the launcher once under Robolectric and prints what its home page shows. A weather row and
 * two launchable apps are put in place first, so the weather card and the app list have data to
 * read. Then the activity is built and its HomeFragment is found among the attached fragments. The
 * main looper runs until the weather card fills in. Finally the clock, the weather, the visible
 * home tiles and the size of LauncherActivity.launchableApps go to standard output.
 */
package com.bravimex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode.home.fragment.HomeFragment;
import com.bravimex.easymode.util.WeatherUtils;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;
import com.bravimex.stubs.StandInProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher under Robolectric with stand-in providers and apps, and prints what its
 * home page shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInProvider.registerAll();
        ContentValues weather = new ContentValues();
        weather.put(WeatherUtils.WeatherNewUri.CITY, "Lisbon");
        weather.put(WeatherUtils.WeatherNewUri.TEMPERATURE, "19");
        weather.put(WeatherUtils.WeatherNewUri.LOW, "14");
        weather.put(WeatherUtils.WeatherNewUri.HIGH, "23");
        weather.put(WeatherUtils.WeatherNewUri.PHRASE, "Mostly sunny");
        weather.put(WeatherUtils.WeatherNewUri.ACC_CODE, 2);
        // The weather row is inserted before the activity is built, so the card's first read of
        // the provider already finds it.
        app.getContentResolver().insert(WeatherUtils.WeatherNewUri.CONTENT_URI, weather);
        // Both packages are installed before setup(), because onCreate calls loadApps, which reads
        // the launchable apps at that moment.
        StandInApps.install(app, "com.example.camera", "com.example.camera.Main", "Camera", true);
        StandInApps.install(app, "com.example.radio", "com.example.radio.Main", "Radio", false);

        // setup() takes the activity through create, start, resume and becoming visible before the
        // fragments are searched.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        HomeFragment home = null;
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                home = (HomeFragment) fragment;
            }
        }
        View weatherCard = home.secondCard.getChildAt(0);
        // Waits until the city text is non-empty, running queued main-looper work and sleeping 10
        // ms each round. After 200 rounds, about 2 seconds, it prints whatever is shown.
        for (int i = 0; i < 200 && text(weatherCard, R.id.city).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View clock = home.firstCard.getChildAt(0);
        System.out.println("Clock: " + text(clock, R.id.weather_time) + " "
                + text(clock, R.id.weather_day));
        System.out.println("Weather: " + text(weatherCard, R.id.city) + " "
                + text(weatherCard, R.id.current_temperature) + " "
                + text(weatherCard, R.id.temperature_range) + " "
                + text(weatherCard, R.id.weather_text));
        ViewGroup grid = home.getView().findViewById(R.id.home_gl);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only visible tiles are printed, and the index is the child's place in the grid, so
            // gaps in the numbers show hidden tiles.
            if (grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                System.out.println("Tile " + i + ": " + text(grid.getChildAt(i), R.id.app_icon_tv));
            }
        }
        System.out.println("All apps: " + LauncherActivity.launchableApps.size());
    }

    /**
     * Text of the TextView with that id inside parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
