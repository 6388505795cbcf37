package com.bravimex.easymode.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;

import com.bravimex.easymode.TestSupport;
import com.bravimex.stubs.StandInApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSuggestionActivityTest {

    @Test
    public void listsTheWallpaperAppsAndHandsOffToTheTappedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter wallpaper = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        wallpaper.addCategory(Intent.CATEGORY_DEFAULT);
        StandInApps.install(context, "com.example.photos", "com.example.photos.Pick", "Photos", false, wallpaper);
        StandInApps.install(context, "com.example.live", "com.example.live.Pick", "Live", false, wallpaper);

        WallpaperSuggestionActivity activity =
                Robolectric.buildActivity(WallpaperSuggestionActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The settings fragment is looked up in the content container, where the activity is
        // expected to have placed it.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals(2, screen.getPreferenceCount());

        // The entry is found by its title rather than its index because this test does not fix the
        // order of the two entries.
        Preference photos = null;
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if ("Photos".contentEquals(screen.getPreference(i).getTitle())) {
                photos = screen.getPreference(i);
            }
        }
        // Calling onPreferenceTreeClick directly stands for the tap; the activity must then start
        // the Photos activity with the wallpaper action and finish itself.
        fragment.onPreferenceTreeClick(screen, photos);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.photos.Pick", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        assertTrue(activity.isFinishing());
    }
}
