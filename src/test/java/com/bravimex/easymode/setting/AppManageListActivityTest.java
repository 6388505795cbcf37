package com.bravimex.easymode.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.util.PrefUtils;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppManageListActivityTest extends AppTestCase {
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        // Marks the first-visit guide as already seen so it does not cover the list; only the
        // guide test sets it back to false.
        PrefUtils.putBoolean2(context, PrefUtils.appManageFirstEnter, true);
    }

    private void install(String... labels) {
        for (String label : labels) {
            // Package and activity names come from the label, so "Maps" becomes com.example.maps
            // with activity com.example.maps.Main; storeHomeApps derives the same names, which is
            // how stored rows match installed apps.
            String pkg = "com.example." + label.toLowerCase();
            StandInApps.install(context, pkg, pkg + ".Main", label, false);
        }
    }

    /** Stores this app's default tiles with the given apps before the last one. */
    private void storeHomeApps(String... labels) {
        List<AppEntry> rows = new ArrayList<>();
        // Each row's position is the list size at insertion, so the order is always the two own
        // tiles, the given labels, then the AppManageListActivity tile last;
        // storeHomeApps("Radio") stores 0 Settings, 1 AppsActivity, 2 Radio, 3
        // AppManageListActivity.
        String[] own = {SettingActivity.class.getName(), AppsActivity.class.getName()};
        for (String activity : own) {
            rows.add(row(rows.size(), context.getPackageName(), activity));
        }
        for (String label : labels) {
            String pkg = "com.example." + label.toLowerCase();
            rows.add(row(rows.size(), pkg, pkg + ".Main"));
        }
        rows.add(row(rows.size(), context.getPackageName(), AppManageListActivity.class.getName()));
        DataBase.getInstance(context).appInfoDao().insertAll(rows);
    }

    private static AppEntry row(int position, String pkg, String activity) {
        AppEntry entry = new AppEntry();
        entry.position = position;
        entry.packageName = pkg;
        entry.activityName = activity;
        return entry;
    }

    private ActivityController<AppManageListActivity> open() throws Exception {
        // The launcher is built before the screen so that homeLabels has a tile list to follow
        // after a save.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<AppManageListActivity> controller =
                Robolectric.buildActivity(AppManageListActivity.class).setup();
        // The list's adapter is checked for null first, so the tests wait until one is set before
        // reading any rows.
        TestSupport.waitFor(() -> controller.get().getListView().getAdapter() != null);
        TestSupport.waitFor(() -> true);
        return controller;
    }

    private static List<String> rows(AppManageListActivity activity) {
        ListView list = activity.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header rows are AppEntry items too, so titles such as "On the home screen" and the
            // second "All apps" appear among the labels.
            labels.add(((AppEntry) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    /** Taps the row as a person would, through the view DragSortListView shows for it. */
    private static void tap(AppManageListActivity activity, String label) throws Exception {
        ListView list = activity.getListView();
        int row = rows(activity).indexOf(label);
        // Selecting the row first brings it on screen, which matters in the long 57-row test;
        // getChildAt counts only visible children, hence the subtraction of the first visible
        // position.
        list.setSelection(row);
        TestSupport.waitFor(() -> true);
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        // Passes the row's real view rather than null, so the click reaches the check box that
        // view holds.
        list.performItemClick(view, row, row);
        TestSupport.waitFor(() -> true);
    }

    private List<String> homeLabels() {
        List<String> labels = new ArrayList<>();
        for (AppEntry entry : launcher.getAppList()) {
            labels.add(entry.label);
        }
        return labels;
    }

    @Test
    public void selectedSectionComesFirstThenTheOtherAppsByName() throws Exception {
        install("Radio", "Maps", "Clock");
        storeHomeApps("Radio");
        AppManageListActivity activity = open().get();
        // The selected section keeps stored order and leaves out the Add apps tile; after the
        // second "All apps" header the other apps are sorted by name, so Clock precedes Maps.
        assertEquals("[On the home screen, Settings, All apps, Radio, All apps, Clock, Maps]",
                rows(activity).toString());
        ListView list = activity.getListView();
        // Child 1 is the Settings row; the app's own tiles are shown checked but disabled, so they
        // cannot be removed.
        CheckBox own = list.getChildAt(1).findViewById(R.id.check_box);
        assertTrue(own.isChecked());
        assertFalse(own.isEnabled());
    }

    @Test
    public void checkingAndUncheckingIsSavedOnPauseAndTheLauncherFollows() throws Exception {
        install("Radio", "Maps", "Clock");
        storeHomeApps("Radio");
        ActivityController<AppManageListActivity> controller = open();
        AppManageListActivity activity = controller.get();

        // Tapping Maps adds it to the selection and tapping Radio moves it back among the other
        // apps. Tapping Settings changes nothing because its box is disabled.
        tap(activity, "Maps");
        tap(activity, "Radio");
        tap(activity, "Settings");
        assertEquals("[On the home screen, Settings, All apps, Maps, All apps, Clock, Radio]",
                rows(activity).toString());

        // The selection is written only on pause; afterwards the launcher shows Settings, All
        // apps, Maps and the Add apps tile, which is 4 entries with Maps at index 2.
        controller.pause();
        TestSupport.waitFor(() -> homeLabels().size() == 4 && homeLabels().get(2).equals("Maps"));
        assertEquals("[Settings, All apps, Maps, Add apps]", homeLabels().toString());
        TextView tile = launcher.findViewById(R.id.home_gl).findViewById(R.id.app_icon_tv);
        assertEquals("Settings", tile.getText().toString());
        assertEquals("Maps", ((TextView) ((ViewGroup) launcher.findViewById(R.id.home_gl))
                .getChildAt(2).findViewById(R.id.app_icon_tv)).getText().toString());
    }

    @Test
    public void returningWhileTheSaveWaitsShowsAndKeepsTheNewSelection() throws Exception {
        install("Radio", "Maps");
        storeHomeApps("Radio");
        ActivityController<AppManageListActivity> controller = open();
        tap(controller.get(), "Maps");

        // An open write transaction keeps the pause-time save from finishing while the screen goes
        // through stop, restart and resume; ending it afterwards lets the save go through.
        SupportSQLiteDatabase db = DataBase.getInstance(context).getOpenHelper().getWritableDatabase();
        db.beginTransaction();
        controller.pause().stop().restart().start().resume();
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        db.setTransactionSuccessful();
        db.endTransaction();

        TestSupport.waitFor(() -> homeLabels().contains("Maps"));
        // Index 4 falls just after Radio in the selected section (header, Settings, All apps,
        // Radio, Maps), so the returned screen still shows the tap rather than the rows stored
        // before it.
        TestSupport.waitFor(() -> rows(controller.get()).indexOf("Maps") == 4);
    }

    @Test
    public void theSelectionStopsAt57Entries() throws Exception {
        String[] labels = new String[55];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format("App%02d", i);
        }
        install(labels);
        install("Zeta");
        // The 54 stored apps plus Settings and All apps fill 56 selected rows, putting the
        // other-apps header at index 57; App54 and Zeta start unselected.
        storeHomeApps(Arrays.copyOf(labels, 54));
        AppManageListActivity activity = open().get();

        tap(activity, "App54");
        // Adding App54 makes the selected rows run from index 1 to 57 and pushes the header to 58.
        // The Zeta tap is then refused with a toast, and the header stays put.
        assertEquals(58, rows(activity).lastIndexOf("All apps"));
        tap(activity, "Zeta");
        assertEquals("No more apps can be added", ShadowToast.getTextOfLatestToast());
        assertEquals(58, rows(activity).lastIndexOf("All apps"));
    }

    @Test
    public void dragReordersWithinTheSelectionOnly() throws Exception {
        install("Radio", "Maps", "Clock");
        storeHomeApps("Radio", "Maps");
        AppManageListActivity activity = open().get();

        // The rows start as header, Settings, All apps, Radio, Maps, header, Clock. Moving Maps
        // from 4 to 1 puts it first in the selection, while moving it to 6, inside the other
        // section, leaves the order unchanged.
        activity.getListView().moveItem(4, 1);
        assertEquals("[On the home screen, Maps, Settings, All apps, Radio, All apps, Clock]",
                rows(activity).toString());
        activity.getListView().moveItem(1, 6);
        assertEquals("[On the home screen, Maps, Settings, All apps, Radio, All apps, Clock]",
                rows(activity).toString());
    }

    @Test
    public void guideTipsShowUntilBothAreDismissed() throws Exception {
        // False means the guide has not been seen, so it shows on open; dismissing both tips hides
        // it and stores true.
        PrefUtils.putBoolean2(context, PrefUtils.appManageFirstEnter, false);
        AppManageListActivity activity = open().get();
        View guide = activity.findViewById(R.id.layout_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());

        activity.findViewById(R.id.tv_got1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_tip2).getVisibility());
        activity.findViewById(R.id.tv_got2).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(PrefUtils.getBoolean2(context, PrefUtils.appManageFirstEnter, false));
    }
}
