/*
 * Robolectric tests for the all-apps list, opened the way the launcher opens it. The launcher is
 * built, its second home tile is clicked, and the intent that tap starts is used to build
 * AppsActivity. The list is read by label through its adapter to check launching, delete mode,
 * package removal and the case where no launcher has loaded.
 */
package com.bravimex.easymode.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AppsActivityTest extends AppTestCase {

    @Before
    public void setUp() throws Exception {
        // Camera is the only app installed with the last flag true, and it is the one left out of
        // the delete-mode list while still shown in the normal list.
        StandInApps.install(context, "com.example.radio", "com.example.radio.Main", "Radio", false);
        StandInApps.install(context, "com.example.camera", "com.example.camera.Main", "Camera", true);
        StandInApps.install(context, "com.example.maps", "com.example.maps.Main", "Maps", false);
    }

    /** Starts the launcher, taps its All apps tile and opens the screen it asks for. */
    private AppsActivity openFromTheLauncher() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        ViewGroup grid = launcher.findViewById(R.id.home_gl);
        // Child 1 of the home grid is the All apps tile, the second of the default tiles.
        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Building from the launcher's intent reproduces what the tile tap starts; building
        // without it is the separate case in the last test.
        return Robolectric.buildActivity(AppsActivity.class, intent).setup().get();
    }

    private static List<String> labels(AppsActivity activity) {
        ListView list = activity.findViewById(R.id.applist);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppEntry) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    @Test
    public void listsTheAppsByNameAndStartsTheTappedOne() throws Exception {
        AppsActivity activity = openFromTheLauncher();
        assertEquals("[Camera, Maps, Radio]", labels(activity).toString());

        ListView list = activity.findViewById(R.id.applist);
        // Position 1 of the name-sorted list is Maps, so the started component must be in
        // com.example.maps, and the launch is logged with the all_apps source.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.maps", started.getComponent().getPackageName());
        assertTrue(TestSupport.logged("app_launched", "source=all_apps"));
    }

    @Test
    public void deleteModeListsUninstallableAppsAndBackLeavesIt() throws Exception {
        AppsActivity activity = openFromTheLauncher();
        shadowOf(activity).clickMenuItem(R.id.deletemenu);
        assertEquals("Uninstall", activity.getTitle().toString());
        // Delete mode lists only Maps and Radio, so position 1 is Radio and its uninstall intent
        // carries package:com.example.radio.
        assertEquals("[Maps, Radio]", labels(activity).toString());

        ((ListView) activity.findViewById(R.id.applist)).performItemClick(null, 1, 1);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.radio", uninstall.getData().toString());

        // Back and the up arrow each leave delete mode and restore all three apps, without
        // finishing the activity.
        activity.onBackPressed();
        assertEquals("[Camera, Maps, Radio]", labels(activity).toString());
        shadowOf(activity).clickMenuItem(R.id.deletemenu);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(3, labels(activity).size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRemovedPackageLeavesBothLists() throws Exception {
        AppsActivity activity = openFromTheLauncher();
        // The package is gone from the package manager before the broadcast arrives, so the full
        // list and the delete-mode list built afterward both lack Radio.
        shadowOf(context.getPackageManager()).deletePackage("com.example.radio");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.radio")));
        TestSupport.waitFor(() -> true);
        assertEquals("[Camera, Maps]", labels(activity).toString());
        shadowOf(activity).clickMenuItem(R.id.deletemenu);
        assertEquals("[Maps]", labels(activity).toString());
    }

    @Test
    public void closesWithAToastBeforeTheLauncherHasLoaded() {
        // Built without the launcher's intent and with no launcher started, the screen shows the
        // Loading… toast and finishes at once.
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
    }
}
