/*
 * Shows the easy-mode settings list and sends each tapped row to a system settings screen, a
 * sibling activity, an exit dialog or a notification-access prompt, then logs which feature was
 * opened. The nested adapter picks its rows once, in its constructor, from three checks: a low-RAM
 * device drops the icon badging row, and the exit row appears only when this app is not the
 * default home and the user id is 0. Each row's id is its title string resource id, so the click
 * listener and getView branch on R.string values rather than on positions. The static helpers
 * query the package manager and secure settings and are shared by the activity and the adapter.
 * onResume refreshes the badging summary and rebinds the list after the user returns from
 * settings.
 */
package com.bravimex.easymode.setting;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.easymode.home.notification.NotificationListener;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode1.R;

import java.lang.reflect.Method;

public class SettingActivity extends AppCompatActivity {

    /**
     * Used by every log call here, including those made from the static helpers and the nested
     * adapter.
     */
    private static String TAG = "SettingActivity";

    /**
     * Holds the most recently shown dialog, either the exit confirmation or the
     * notification-access prompt, so onDestroy can dismiss it.
     */
    private Dialog dialog;
    /**
     * Created in initListView during onCreate; onResume calls notifyDataSetChanged on it, so it
     * must exist before the first resume.
     */
    private SettingItemAdapter adapter;

    // Reads the current user id through hidden UserManager methods.
    public static int queryUserHandle(Context context){
        // Stays 0 if any reflective step throws, so isHostUser reports the host user on failure.
        int userHandle = 0;
        try {
            Class cls = Class.forName("android.os.UserManager");
            Method getMethod = cls.getMethod("get", Context.class);
            // get is a static method, so invoke ignores the receiver argument and only the context
            // matters.
            UserManager userManager = (UserManager) getMethod.invoke(cls,context);
            Method getUserHandleMethod = cls.getMethod("getUserHandle");
            userHandle = (int) getUserHandleMethod.invoke(userManager);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.logError(TAG, "Exception : " + ex.toString());
        }
        return userHandle;
    }

    /**
     * Returns the label of the activity that currently answers HOME, or the "none" string when
     * nothing resolves or the match belongs to the "android" package, the Settings app or the
     * listed setup package, none of which count as a real default.
     */
    private static String getDefaultLauncherName(Context context) {
        String launcherName = context.getString(R.string.none);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        final PackageManager pm = context.getPackageManager();
        // With flags 0 this returns the single preferred match; when several launchers exist and
        // none is the default, the match is the system chooser in the "android" package, which the
        // check below filters out.
        ResolveInfo info = pm.resolveActivity(intent, 0);

        if ((info != null) && (info.activityInfo != null)
                && !"android".equals(info.activityInfo.packageName)
                && !"com.android.settings".equals(info.activityInfo.packageName)
                && !"com.ironsource.appcloud.oobe.wiko".equals(info.activityInfo.packageName)
                ) {
            launcherName = info.activityInfo.loadLabel(pm).toString();
        }

        LogUtils.logVerbose(TAG, "getDefaultLauncherName launcherName:" + launcherName);
        return launcherName;
    }

    /**
     * True only when the preferred HOME activity belongs to this app's own package; a null match
     * or null activityInfo gives false.
     */
    public static boolean isDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return (info != null) && (info.activityInfo != null) && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * User id 0 is the primary user; because queryUserHandle falls back to 0, a failed lookup also
     * counts as the host user.
     */
    public static boolean isHostUser(Context context) {
        return (queryUserHandle(context) == 0);
    }

    /**
     * Reads the colon-separated enabled_notification_listeners secure setting and looks for this
     * app's listener in either its long or its short flattened form, since entries may use either;
     * a missing setting gives false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        final String myListener = new ComponentName(context, NotificationListener.class).flattenToString();
        final String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean serviceEnabled = (enabledListeners != null)
                && (enabledListeners.contains(myListener) || enabledListeners.contains(new ComponentName(context, NotificationListener.class).flattenToShortString()));
        LogUtils.logVerbose(TAG, "isNotificationListener myListener:" + new ComponentName(context, NotificationListener.class) + " serviceEnabled:" + serviceEnabled);
        return serviceEnabled;
    }

    /**
     * Must run after setContentView so the action_bar toolbar can be found; the toolbar is styled
     * only when a support action bar exists.
     */
    private void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Toolbar toolbar = findViewById(R.id.action_bar);
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.back_indicato);
                toolbar.setTitleTextColor(getColor(R.color.colorActionBarText));
            }
        }
    }

    private void initListView() {
        ListView listView = findViewById(R.id.setting_lv);
        adapter = new SettingItemAdapter(SettingActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays "none" when the id matches no branch, and the analytics event below still
                // logs it.
                String featureName = "none";

                // id comes from SettingItemAdapter.getItemId, so it is the row's title string
                // resource id.
                if (id == R.string.set_default) {
                    Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                    // NEW_TASK plus CLEAR_TASK opens the home settings in a fresh task instead of
                    // on top of this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Bundle args = new Bundle();
                    // The "default_home" key is passed both as a direct extra and inside the
                    // show_fragment_args bundle, so either lookup by the Settings app finds the
                    // entry to highlight.
                    args.putString(":settings:fragment_args_key", "default_home");
                    intent.putExtra(":settings:fragment_args_key", "default_home");
                    intent.putExtra(":settings:show_fragment_args", args);
                    startActivity(intent);
                    featureName = "set_default_workspace";
                } else if (id == R.string.app_manage) {
                    Intent intent = new Intent(SettingActivity.this, AppManageListActivity.class);
                    startActivity(intent);
                    featureName = "manage_apps";
                } else if (id == R.string.contact_manage) {
                    Intent intent = new Intent(SettingActivity.this, ContactManageListActivity.class);
                    startActivity(intent);
                    featureName = "manage_contacts";
                } else if (id == R.string.wallpapers) {
                    Intent intent = new Intent(SettingActivity.this, WallpaperSuggestionActivity.class);
                    startActivity(intent);
                    featureName = "wallpapers";
                } else if (id == R.string.system_setting) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    featureName = "open_system_settings";
                } else if (id == R.string.exit) {
                    // Stored in the field so onDestroy can dismiss it if the activity goes away
                    // while it is showing.
                    dialog = new AlertDialog.Builder(SettingActivity.this)
                            .setMessage(R.string.exit_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When this app is the default home, plain HOME would only
                                    // reopen it, so the placeholder trick below runs first.
                                    if (isDefaultLauncher(SettingActivity.this)) {
                                        // Briefly enable a placeholder home so the system asks for a new launcher.
                                        PackageManager pm = getPackageManager();
                                        ComponentName cnMock = new ComponentName(SettingActivity.this, MockHome.class);
                                        pm.setComponentEnabledSetting(cnMock, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addCategory(Intent.CATEGORY_HOME);
                                        pm.resolveActivity(intent, 0);
                                        // MockHome is disabled again before startActivity, so the
                                        // HOME intent never lands on it.
                                        pm.setComponentEnabledSetting(cnMock, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                        startActivity(intent);
                                    } else {
                                        // When another app is already the default, a plain HOME
                                        // intent leaves easy mode by opening that launcher.
                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addCategory(Intent.CATEGORY_HOME);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    // Set when the dialog opens, so the event records the row tap even if the user
                    // then cancels.
                    featureName = "exit_easy_mode";

                } else if (id == R.string.icon_badging_service_title) {
                    LogUtils.logVerbose(TAG, "OnItemClickListener notification");
                    // Without listener access, a dialog offers a deep link to the notification
                    // listener settings instead of the badging settings.
                    if (!isNotificationListenerEnabled(SettingActivity.this)) {
                        // Ask for the permission
                        Activity activity = SettingActivity.this;
                        String summary = activity.getString(
                                R.string.msg_missing_notification_access,
                                activity.getString(R.string.app_name));
                        dialog = new AlertDialog.Builder(SettingActivity.this)
                                .setTitle(R.string.title_missing_notification_access)
                                .setMessage(summary)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.title_change_settings,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final ComponentName cn = new ComponentName(SettingActivity.this, NotificationListener.class);
                                                Bundle args = new Bundle();
                                                // The key is this app's listener component so the
                                                // listener settings screen can point at its entry.
                                                args.putString(":settings:fragment_args_key", cn.flattenToString());
                                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                        .putExtra(":settings:fragment_args_key", cn.flattenToString())
                                                        .putExtra(":settings:show_fragment_args", args);
                                                startActivity(intent);
                                            }
                                        })
                                .show();
                    } else {
                        // Access granted; open the icon badging settings.
                        Intent intent = new Intent("android.settings.NOTIFICATION_SETTINGS");
                        // Asks the notification settings screen to highlight its
                        // notification_badging entry.
                        intent.putExtra(":settings:fragment_args_key", "notification_badging");
                        startActivity(intent);
                    }
                    featureName = "icon_badging";
                }

                // Runs after every branch, so each tap, matched or not, produces one
                // easy_mode_settings event.
                Bundle params = new Bundle();
                params.putString("feature_opened", featureName);
                AnalyticsUtils.logEvent(getApplicationContext(), "easy_mode_settings", params);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initToolbar and initListView, because both look up views
        // in it.
        setContentView(R.layout.setting_activity);
        initToolbar();

        initListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a showing dialog from outliving its window when the activity is
        // destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in initToolbar, closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Same low-RAM test as the adapter constructor, so this branch runs exactly when the list
        // contains the badging row.
        boolean notLowRamDevice = activityManager != null && !activityManager.isLowRamDevice();
        if (notLowRamDevice) {
            ListView listView = findViewById(R.id.setting_lv);
            // In both non-low-RAM row sets the badging row sits at index 4, after set_default,
            // app_manage, contact_manage and wallpapers; getChildAt indexes the list's current
            // child views.
            int ICON_BADGING_SETTING_POSITION = 4;
            View view = listView.getChildAt(ICON_BADGING_SETTING_POSITION);
            if (view != null) {
                TextView summaryTextView = view.findViewById(R.id.setting_item_summary);
                if (summaryTextView != null) {
                    if (!isNotificationListenerEnabled(SettingActivity.this)) {
                        summaryTextView.setText(R.string.title_missing_notification_access);
                    } else {
                        // Show whether icon badging is switched on.
                        boolean on = (Settings.Secure.getInt(getContentResolver(), "notification_badging", 1) == 1);
                        if (on) {
                            // Index 0 of set_on_off is the text for on and index 1 the text for
                            // off.
                            summaryTextView.setText(getResources().getStringArray(R.array.set_on_off)[0]);
                        } else {
                            summaryTextView.setText(getResources().getStringArray(R.array.set_on_off)[1]);
                        }
                    }
                }
            }
        }

        // Rebinds every visible row through getView, which also refreshes the default launcher
        // name shown under set_default.
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty activity that the exit flow briefly enables as an extra HOME candidate and disables
     * again right after a resolveActivity call.
     */
    public static class MockHome extends AppCompatActivity {
    }

    /**
     * Serves rows from two parallel arrays, titleIds and iconIds, that share indices and are fixed
     * at construction; getItemId exposes the title id, which the click listener and getView
     * compare against R.string values.
     */
    public static class SettingItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private int[] titleIds;
        private int[] iconIds;

        /**
         * Picks one of four row sets. For example, a normal-RAM device where this app is not the
         * default and the user id is 0 gets seven rows with badging at index 4 and exit last,
         * while a low-RAM device where this app is the default home gets five rows with neither.
         */
        public SettingItemAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean notLowRamDevice = activityManager != null && !activityManager.isLowRamDevice();
            LogUtils.logError(TAG, "isHostUser : " + isHostUser(context));
            if (!notLowRamDevice) {
                if ((!isDefaultLauncher(context)) && isHostUser(context)) {
                    titleIds = new int[]{
                            R.string.set_default,
                            R.string.app_manage,
                            R.string.contact_manage,
                            R.string.wallpapers,
                            R.string.system_setting,
                            R.string.exit
                    };

                    iconIds = new int[]{R.drawable.ic_launcher,
                            R.drawable.ic_apps,
                            R.drawable.ic_contacts,
                            R.drawable.ic_wallpapers,
                            R.drawable.ic_settings_system,
                            R.drawable.ic_exit
                    };
                } else {
                    titleIds = new int[]{
                            R.string.set_default,
                            R.string.app_manage,
                            R.string.contact_manage,
                            R.string.wallpapers,
                            R.string.system_setting
                    };

                    iconIds = new int[]{R.drawable.ic_launcher,
                            R.drawable.ic_apps,
                            R.drawable.ic_contacts,
                            R.drawable.ic_wallpapers,
                            R.drawable.ic_settings_system,
                    };
                }
            } else {
                if ((!isDefaultLauncher(context)) && isHostUser(context)) {
                    titleIds = new int[]{
                            R.string.set_default,
                            R.string.app_manage,
                            R.string.contact_manage,
                            R.string.wallpapers,
                            R.string.icon_badging_service_title,
                            R.string.system_setting,
                            R.string.exit
                    };

                    iconIds = new int[]{R.drawable.ic_launcher,
                            R.drawable.ic_apps,
                            R.drawable.ic_contacts,
                            R.drawable.ic_wallpapers,
                            R.drawable.ic_notice,
                            R.drawable.ic_settings_system,
                            R.drawable.ic_exit
                    };
                } else {
                    titleIds = new int[]{
                            R.string.set_default,
                            R.string.app_manage,
                            R.string.contact_manage,
                            R.string.wallpapers,
                            R.string.icon_badging_service_title,
                            R.string.system_setting
                    };

                    iconIds = new int[]{R.drawable.ic_launcher,
                            R.drawable.ic_apps,
                            R.drawable.ic_contacts,
                            R.drawable.ic_wallpapers,
                            R.drawable.ic_notice,
                            R.drawable.ic_settings_system,
                    };
                }
            }
        }

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; callers use getItemId to find out which row was tapped.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The title resource id doubles as the item id, so the id stays tied to the row
            // whatever its position in the chosen set.
            return titleIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call; only set_default and icon badging use the layout
            // that has a summary line.
            int id = (int) getItemId(position);
            View view;
            if (id == R.string.set_default || id == R.string.icon_badging_service_title) {
                view = inflater.inflate(R.layout.setting_item_with_summary, parent, false);
            } else {
                view = inflater.inflate(R.layout.setting_item, parent, false);
            }
            TextView textView = view.findViewById(R.id.setting_item_tv);
            ImageView iconView = view.findViewById(R.id.setting_item_iv);
            textView.setText(titleIds[position]);
            iconView.setImageResource(iconIds[position]);

            if (id == R.string.set_default) {
                TextView summaryTextView = view.findViewById(R.id.setting_item_summary);
                if (summaryTextView != null) {
                    // The default launcher label is looked up again on each bind, so it reflects
                    // changes made in the home settings.
                    summaryTextView.setText(getDefaultLauncherName(context));
                }
            } else if (id == R.string.icon_badging_service_title) {
                TextView summaryTextView = view.findViewById(R.id.setting_item_summary);
                if (!isNotificationListenerEnabled(context)) {
                    if (summaryTextView != null) {
                        summaryTextView.setText(R.string.title_missing_notification_access);
                    }
                } else {
                    // Show whether icon badging is switched on.
                    boolean on = (Settings.Secure.getInt(context.getContentResolver(), "notification_badging", 1) == 1);
                    if (on) {
                        if (summaryTextView != null) {
                            summaryTextView.setText(context.getResources().getStringArray(R.array.set_on_off)[0]);
                        }
                    } else {
                        if (summaryTextView != null) {
                            summaryTextView.setText(context.getResources().getStringArray(R.array.set_on_off)[1]);
                        }
                    }
                }
            }


            return view;
        }
    }
}
