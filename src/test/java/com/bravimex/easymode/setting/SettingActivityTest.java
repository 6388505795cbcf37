/*
 * Robolectric tests for the settings screen. They cover which rows its list shows for the current
 * device and default home, which screen each row opens and what it logs, the two paths of the
 * notification-dots row, and the exit flow. Rows are identified by the string resource id that
 * each adapter item returns as its id, which both rows and click rely on. anotherDefaultHome
 * installs a second home app and turns this app's launcher off or back on. That is how the tests
 * make this app stop or start being the default home.
 */
package com.bravimex.easymode.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode.home.notification.NotificationListener;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingActivityTest extends AppTestCase {

    /** Another home app becomes the default while this app's launcher is turned off. */
    private void anotherDefaultHome(boolean other) {
        // An intent filter with MAIN plus the HOME and DEFAULT categories is what lets an activity
        // be offered as the default home.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        StandInApps.install(context, "com.other.home", "com.other.home.Home", "Other home", false, home);
        // Disabling LauncherActivity leaves Other home as the only home app; passing false enables
        // it again, which exit does partway through its flow. The final 0 is the flags argument.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, LauncherActivity.class),
                other ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
    }

    private SettingActivity start() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    private static List<String> rows(SettingActivity activity) {
        ListView list = activity.findViewById(R.id.setting_lv);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item id is a string resource id, so getString turns it back into the visible
            // title.
            titles.add(activity.getString((int) list.getAdapter().getItemId(i)));
        }
        return titles;
    }

    private static void click(SettingActivity activity, int title) {
        ListView list = activity.findViewById(R.id.setting_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == title) {
                // The matching id is also passed as the click's id, so the activity receives the
                // same value that getItemId returns.
                list.performItemClick(null, i, title);
                return;
            }
        }
        // Fails the test when no row has that title, for example Leave Easy Mode while this app is
        // still the default home.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void theUpArrowShowsAndClosesTheScreen() throws Exception {
        SettingActivity activity = start();
        // The home-as-up flag must be set in the action bar's display options, and clicking
        // android.R.id.home must finish the screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsFollowTheDeviceAndTheDefaultHome() throws Exception {
        assertEquals("[Default home app, Add apps, Contacts, Wallpapers, Notification dots, "
                + "Phone settings]", rows(start()).toString());

        anotherDefaultHome(true);
        // Leave Easy Mode is listed only once another app is the default home, and the first row's
        // summary then names that app.
        assertEquals("[Default home app, Add apps, Contacts, Wallpapers, Notification dots, "
                + "Phone settings, Leave Easy Mode]", rows(start()).toString());
        TextView summary = start().findViewById(R.id.setting_lv).findViewById(R.id.setting_item_summary);
        assertEquals("Other home", summary.getText().toString());

        // On a low-RAM device the Notification dots row is dropped, while the other rows keep
        // their order.
        shadowOf(context.getSystemService(ActivityManager.class)).setIsLowRamDevice(true);
        assertEquals("[Default home app, Add apps, Contacts, Wallpapers, Phone settings, "
                + "Leave Easy Mode]", rows(start()).toString());
    }

    @Test
    public void eachRowStartsItsScreenAndLogsTheClick() throws Exception {
        SettingActivity activity = start();
        // The default-home row opens the system home settings with default_home as the fragment
        // key and logs the set_default_workspace feature.
        click(activity, R.string.set_default);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_HOME_SETTINGS, home.getAction());
        assertEquals("default_home", home.getStringExtra(":settings:fragment_args_key"));
        assertTrue(TestSupport.logged("easy_mode_settings", "feature_opened=set_default_workspace"));

        click(activity, R.string.app_manage);
        assertEquals(AppManageListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.string.contact_manage);
        assertEquals(ContactManageListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.string.wallpapers);
        assertEquals(WallpaperSuggestionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.string.system_setting);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(TestSupport.logged("easy_mode_settings", "feature_opened=open_system_settings"));
    }

    @Test
    public void badgingRowAsksForNotificationAccessOrOpensBadgingSettings() throws Exception {
        SettingActivity activity = start();
        // Without notification listener access the row first shows a dialog, and its positive
        // button leads to the notification listener settings.
        click(activity, R.string.icon_badging_service_title);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        Intent access = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.getAction());

        // Listing NotificationListener among the enabled listeners grants access. With
        // notification_badging set to 0, the row at index 4 (Notification dots) shows Off, and
        // clicking it opens the notification settings instead of the dialog.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationListener.class).flattenToString());
        Settings.Secure.putInt(context.getContentResolver(), "notification_badging", 0);
        SettingActivity enabled = start();
        ListView list = enabled.findViewById(R.id.setting_lv);
        TextView summary = list.getChildAt(4).findViewById(R.id.setting_item_summary);
        assertEquals("Off", summary.getText().toString());
        click(enabled, R.string.icon_badging_service_title);
        assertEquals("android.settings.NOTIFICATION_SETTINGS",
                shadowOf(enabled).getNextStartedActivity().getAction());
    }

    private Intent exit(SettingActivity activity, boolean defaultHomeByNow) throws Exception {
        click(activity, R.string.exit);
        // The launcher is enabled again after the dialog appears but before it is confirmed, so
        // this app is the default home at the moment of confirmation.
        if (defaultHomeByNow) {
            anotherDefaultHome(false);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void exitGoesHomeWhenThisAppIsNotTheDefaultHome() throws Exception {
        anotherDefaultHome(true);
        Intent home = exit(start(), false);
        // When this app is not the default home, exit just starts a home intent and leaves
        // MockHome in its default enabled state.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, SettingActivity.MockHome.class)));
    }

    @Test
    public void exitAsTheDefaultHomeTogglesMockHomeSoTheSystemAsks() throws Exception {
        anotherDefaultHome(true);
        Intent home = exit(start(), true);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // When this app is the default home at confirmation, exit also leaves MockHome disabled,
        // besides starting the home intent.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, SettingActivity.MockHome.class)));
    }
}
