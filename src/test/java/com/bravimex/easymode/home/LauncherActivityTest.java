package com.bravimex.easymode.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.home.app.AppFragment;
import com.bravimex.easymode.home.contacts.ContactFragment;
import com.bravimex.easymode.home.fragment.HomeFragment;
import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.home.notification.NotificationListener;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivityTest extends AppTestCase {

    private void storeHomeApps(String... packages) {
        List<AppEntry> rows = new ArrayList<>();
        for (String pkg : packages) {
            AppEntry entry = new AppEntry();
            // Positions follow argument order from 0, and every stored package is also installed
            // so the launcher keeps its row.
            entry.position = rows.size();
            entry.packageName = pkg;
            entry.activityName = pkg + ".Main";
            rows.add(entry);
            StandInApps.install(context, pkg, pkg + ".Main", "App " + pkg, false);
        }
        DataBase.getInstance(context).appInfoDao().insertAll(rows);
    }

    static LauncherActivity start() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    static ViewGroup grid(Fragment page) {
        View root = page.getView();
        View grid = root.findViewById(R.id.home_gl);
        // The home page grid is home_gl and app pages use app_gl; a page with neither gives null.
        return (ViewGroup) (grid != null ? grid : root.findViewById(R.id.app_gl));
    }

    static String label(ViewGroup grid, int slot) {
        // slot counts every grid child, hidden ones included.
        return ((TextView) grid.getChildAt(slot).findViewById(R.id.app_icon_tv)).getText().toString();
    }

    @Test
    public void firstStartStoresAndShowsThisAppsOwnTiles() throws Exception {
        StandInApps.install(context, "com.example.notes", "com.example.notes.Main", "Notes", false);
        LauncherActivity activity = start();

        ViewGroup home = grid(TestSupport.page(activity, HomeFragment.class, 0));
        assertEquals("Settings", label(home, 0));
        assertEquals("All apps", label(home, 1));
        assertEquals("Add apps", label(home, 2));
        assertEquals(View.INVISIBLE, home.getChildAt(3).getVisibility());
        assertEquals(3, DataBase.getInstance(context).appInfoDao().getAll().size());
        assertTrue(LauncherActivity.appListLoaded);
        assertEquals(1, LauncherActivity.launchableApps.size());
        assertEquals("Notes", LauncherActivity.launchableApps.get(0).label);
    }

    @Test
    public void startsUnderAndroid14sReceiverExportRules() throws Exception {
        // Turns on Robolectric's check of receiver export flags for this start only; the finally
        // block clears it so later tests run without it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertEquals("Settings", label(grid(TestSupport.page(start(), HomeFragment.class, 0)), 0));
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void appPagesContinueAfterTheHomeAppsAndHideLeftoverSlots() throws Exception {
        storeHomeApps("p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8");
        // Nine installed apps plus one stored row whose package isn't installed: getAppList must
        // drop that row and hold 9.
        AppEntry gone = new AppEntry();
        gone.position = 9;
        gone.packageName = "uninstalled";
        gone.activityName = "uninstalled.Main";
        List<AppEntry> goneRow = new ArrayList<>();
        goneRow.add(gone);
        DataBase.getInstance(context).appInfoDao().insertAll(goneRow);

        LauncherActivity activity = start();
        assertEquals(9, activity.getAppList().size());
        // The home grid holds slots 0 to 5, so p5 is its last app and the first app page starts at
        // p6; 9 minus 6 leaves 3 apps, so slots 3 to 7 of that page must be hidden.
        assertEquals("App p5", label(grid(TestSupport.page(activity, HomeFragment.class, 0)), 5));
        ViewGroup appPage = grid(TestSupport.page(activity, AppFragment.class, 0));
        assertEquals("App p6", label(appPage, 0));
        assertEquals("App p8", label(appPage, 2));
        for (int slot = 3; slot < 8; slot++) {
            assertEquals(View.INVISIBLE, appPage.getChildAt(slot).getVisibility());
        }
    }

    @Test
    public void homeGridGivesSpecialIdsAndTheListenersBadgeCounts() throws Exception {
        storeHomeApps("com.facebook.katana", "com.whatsapp", "com.android.dialer",
                "com.android.mms", "com.example.other");
        // Three active notifications for the first package and one for the last are added before
        // the listener is told to recount with a null argument; the counts must reach the grid
        // when the activity starts.
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        Notification notification = new Notification();
        for (int id = 0; id < 3; id++) {
            shadowOf(listener).addActiveNotification("com.facebook.katana", id, notification);
        }
        shadowOf(listener).addActiveNotification("com.example.other", 9, notification);
        listener.onNotificationPosted(null);
        LauncherActivity activity = start();

        ViewGroup home = grid(TestSupport.page(activity, HomeFragment.class, 0));
        // Known packages get fixed view ids; the second has no notifications, so its badge is gone
        // rather than showing 0.
        assertEquals(R.id.app_icon_facebook, home.getChildAt(0).getId());
        TextView badge = home.getChildAt(0).findViewById(R.id.app_icon_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        assertEquals(R.id.app_icon_whatsapp, home.getChildAt(1).getId());
        assertEquals(View.GONE, home.getChildAt(1).findViewById(R.id.app_icon_badge).getVisibility());
        assertEquals(R.id.app_icon_dialer, home.getChildAt(2).getId());
        assertEquals(R.id.app_icon_sms, home.getChildAt(3).getId());
        // Other packages take the low 24 bits of the package name's hash with the top 8 bits set;
        // a hash of 0x12345678 gives 0xFF345678.
        assertEquals(0xFF000000 | ("com.example.other".hashCode() & 0xFFFFFF),
                home.getChildAt(4).getId());
    }

    @Test
    public void postedAndRemovedNotificationsChangeTheShownBadgeAtOnce() throws Exception {
        storeHomeApps("com.facebook.katana");
        LauncherActivity activity = start();
        // Here the notifications change after the activity is running; the badge must follow them
        // to 2 and then 1 through the main looper, without a restart.
        TextView badge = grid(TestSupport.page(activity, HomeFragment.class, 0)).getChildAt(0)
                .findViewById(R.id.app_icon_badge);
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        String first = shadowOf(listener).addActiveNotification("com.facebook.katana", 1, new Notification());
        shadowOf(listener).addActiveNotification("com.facebook.katana", 2, new Notification());
        listener.onNotificationPosted(null);
        TestSupport.waitFor(() -> "2".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Cancelling one of the two notifications and signalling the removal must drop the count
        // to 1.
        listener.cancelNotification(first);
        listener.onNotificationRemoved(null);
        TestSupport.waitFor(() -> "1".contentEquals(badge.getText()));
    }

    @Test
    public void tileClickStartsTheAppAndLogsTheLaunch() throws Exception {
        storeHomeApps("com.example.maps");
        LauncherActivity activity = start();

        grid(TestSupport.page(activity, HomeFragment.class, 0)).getChildAt(0).performClick();
        // The stored activityName, com.example.maps.Main, is the component class that must be
        // started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.maps.Main", started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(TestSupport.logged("app_launched", "package_name=com.example.maps"));
    }

    @Test
    public void tileOfThisAppsOwnActivityStartsInANewClearedTask() throws Exception {
        LauncherActivity activity = start();

        // Slot 1 is the All apps tile stored on first start; this app's own activity must start in
        // a new, cleared task with exactly those two flags and no others.
        grid(TestSupport.page(activity, HomeFragment.class, 0)).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bravimex.easymode.setting.AppsActivity",
                started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags());
        assertTrue(TestSupport.logged("app_launched", "package_name=all_apps"));
    }

    @Test
    public void manageBroadcastReloadsTheHomeApps() throws Exception {
        storeHomeApps("first");
        LauncherActivity activity = start();
        // The rows are swapped after the start, so only the reload that the broadcast triggers can
        // bring in second and third.
        DataBase.getInstance(context).appInfoDao().clear();
        storeHomeApps("second", "third");

        // The static is set to -1 before the local broadcast carrying done=1 goes out, and the
        // grid is then expected to reload.
        LauncherActivity.setManageAppDone(-1);
        Intent done = new Intent("action.app.manage").putExtra("done", 1);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(done);
        TestSupport.waitFor(() -> true);

        ViewGroup home = grid(TestSupport.page(activity, HomeFragment.class, 0));
        assertEquals("App second", label(home, 0));
        assertEquals("App third", label(home, 1));
        // Slot 1 must be visible again, which shows the grid was rebuilt for two apps rather than
        // one.
        assertEquals(View.VISIBLE, home.getChildAt(1).getVisibility());
    }

    /** Each shown tile of the page's grid (the parent of viewId) lies whole on screen in its column. */
    private static void assertTilesOnScreen(LauncherActivity activity, int page, int viewId) {
        ((ViewPager) activity.findViewById(R.id.launcher_pager)).setCurrentItem(page, false);
        // Idling lets the pager switch pages and lay them out before any positions are read.
        shadowOf(activity.getMainLooper()).idle();
        GridLayout grid = null;
        // The pager keeps neighbouring pages alive, so several fragments can contain viewId; only
        // the one with a visible rect on screen is the current page, and its grid is either that
        // view or its parent.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View found = fragment.getView() == null ? null : fragment.getView().findViewById(viewId);
            if (found != null && found.getGlobalVisibleRect(new Rect())) {
                grid = (GridLayout) (found instanceof GridLayout ? found : found.getParent());
            }
        }
        View window = activity.getWindow().getDecorView();
        Rect screen = new Rect(0, 0, window.getWidth(), window.getHeight());
        Rect gridRect = new Rect();
        assertTrue(grid.getGlobalVisibleRect(gridRect));
        int columns = grid.getColumnCount();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (tile.getVisibility() != View.VISIBLE) {
                continue;
            }
            Rect rect = new Rect();
            assertTrue("page " + page + " tile " + i, tile.getGlobalVisibleRect(rect));
            // getGlobalVisibleRect gives only the unclipped part, so a width and height equal to
            // the tile's own mean nothing is cut off.
            assertTrue("page " + page + " tile " + i + " " + rect, screen.contains(rect)
                    && rect.width() == tile.getWidth() && rect.height() == tile.getHeight());
            // Column check: with a grid 300 wide and 3 columns, tile 4 centred 150 from the grid's
            // left edge gives 150 * 3 / 300 = 1, which must equal 4 % 3.
            assertEquals("page " + page + " tile " + i, i % columns,
                    (rect.centerX() - gridRect.left) * columns / gridRect.width());
        }
    }

    /**
     * Runs on a 360 by 720 dp xhdpi screen so the tile layout is checked at one fixed size.
     */
    @Test
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    public void everyPageShowsItsTilesOnScreenAndTheSliderMovesWhereItShows() throws Exception {
        storeHomeApps("p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8");
        // A contact plus READ_CONTACTS give the contact page a grid to show, and brightness 0 sets
        // a low starting point for the slider check at the end.
        TestSupport.insertContact(context, "Ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        LauncherActivity activity = start();
        View contacts = TestSupport.page(activity, ContactFragment.class, 0).getView();
        TestSupport.waitFor(() -> contacts.findViewById(R.id.contact_gl).isShown());

        // Pages 1, 2 and 3 hold the contact, home and app grids, and page 0 holds the brightness
        // widget, whose parent grid is the one checked.
        assertTilesOnScreen(activity, 1, R.id.contact_gl);
        assertTilesOnScreen(activity, 2, R.id.home_gl);
        assertTilesOnScreen(activity, 3, R.id.app_gl);
        assertTilesOnScreen(activity, 0, R.id.widget_brightness);
        SeekBar slider = activity.findViewById(R.id.widget_sb);
        int before = slider.getProgress();
        Rect rect = new Rect();
        assertTrue(slider.getGlobalVisibleRect(rect));
        long now = SystemClock.uptimeMillis();
        // A touch-down in the upper quarter of the slider must raise its progress, which shows the
        // slider responds where it is drawn.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                rect.centerX(), rect.top + rect.height() / 4f, 0));
        assertTrue(slider.getProgress() > before);
    }
}
