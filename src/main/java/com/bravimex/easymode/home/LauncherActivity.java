/*
 * Builds a pager whose page count follows the number of home apps, and keeps that list in step
 * with the AppInfo table. onCreate loads the apps before it creates the adapter, so the first page
 * count is right. It then listens for the manage broadcast and for count changes in preferences,
 * and onDestroy undoes both registrations. loadApps fills the static launchableApps, which other
 * screens share, and keeps only the stored rows that resolve to an installed activity. A reload
 * clears the grid fragments and makes the adapter recount, and getItemPosition drops the app pages
 * that are no longer needed.
 */
package com.bravimex.easymode.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bravimex.easymode.data.AppInfoDao;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.home.app.AppFragment;
import com.bravimex.easymode.home.contacts.ContactFragment;
import com.bravimex.easymode.home.fragment.HomeFragment;
import com.bravimex.easymode.home.widget.WidgetFragment;
import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.setting.AppManageListActivity;
import com.bravimex.easymode.setting.AppsActivity;
import com.bravimex.easymode.setting.SettingActivity;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.PrefUtils;
import com.bravimex.easymode.widget.CalendarWidgetView;
import com.bravimex.easymode.widget.SportWidgetView;
import com.bravimex.easymode.widget.WeatherWidgetView;
import com.bravimex.easymode1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen: a pager of the quick-settings tiles, the contacts page, the home page and as many app pages as the home apps need. The home
 * apps are the stored AppInfo rows, reloaded when the manage screen broadcasts
 * "action.app.manage" with done = 1.
 */
public class LauncherActivity extends AppCompatActivity implements AppListProvider {
    private static final String TAG = "LauncherActivity";
    /**
     * Page indices in the pager; app pages start right after the home page, at index 3.
     */
    private static final int WIDGET_PAGE = 0;
    private static final int CONTACT_PAGE = 1;
    private static final int HOME_PAGE = 2;
    private static final int FIRST_APP_PAGE = HOME_PAGE + 1;
    /** Icons on the home page; each app page shows 8 more. */
    private static final int HOME_APP_COUNT = 6;
    private static final int APPS_PER_PAGE = 8;
    /** AppFragment's getPageOffset counts its "position" argument from 4. */
    private static final int FIRST_APP_PAGE_POSITION = 4;
    /**
     * Activities of this app that are stored as the first home apps when the AppInfo table is
     * empty, at positions 0, 1 and 2.
     */
    private static final List<String> DEFAULT_HOME_ACTIVITIES = Arrays.asList(
            SettingActivity.class.getName(),
            AppsActivity.class.getName(),
            AppManageListActivity.class.getName());

    /** Every launchable app, for the all-apps and manage screens. */
    public static List<AppEntry> launchableApps = new ArrayList<>();
    /**
     * Set once loadApps has filled launchableApps at least once.
     */
    public static boolean appListLoaded = false;
    /** -1 while the manage screen is saving the home apps, 1 once it is done. */
    private static int manageAppDone = 0;

    /**
     * The home apps in stored order, holding only the rows that resolved. getAppList hands out
     * this same list object, and loadApps refills it in place.
     */
    private final List<AppEntry> homeApps = new ArrayList<>();
    private PagesAdapter adapter;

    private final BroadcastReceiver manageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as 0, which neither blocks a reload nor starts one.
            int done = intent.getIntExtra("done", 0);
            LogUtils.logVerbose(TAG, "action.app.manage done:" + done);
            // The flag is stored before loadApps runs, so done = 1 lifts the skip that an earlier
            // -1 set. A -1 makes every later loadApps return early until the next 1 arrives.
            setManageAppDone(done);
            if (done == 1) {
                loadApps();
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Only grid fragments whose views exist are told that the apps were cleared.
                    if (fragment instanceof AppGridFragment && fragment.getView() != null) {
                        ((AppGridFragment) fragment).onAppsCleared();
                    }
                }
                // Runs after the reload, so getCount and getItemPosition see the new homeApps
                // size.
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** A count that NotificationListener stores reaches the badge of the tile shown for it. */
    private final SharedPreferences.OnSharedPreferenceChangeListener badgeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The preference key is a package name. Only the two watched packages map to a tile
            // id; any other key maps to 0 and so to no tile.
            int id = PrefUtils.facebookPackage.equals(key) ? R.id.app_icon_facebook
                    : PrefUtils.whatsappPackage.equals(key) ? R.id.app_icon_whatsapp : 0;
            // findViewById searches the whole view tree of the activity, so a tile that is not
            // inflated right now is skipped.
            View tile = id == 0 ? null : findViewById(id);
            if (tile != null) {
                AppUtils.setNotifyCount(tile, prefs.getInt(key, 0));
            }
        }
    };

    /**
     * The flag is static, so it outlives this activity instance; the receiver sets it from each
     * broadcast.
     */
    public static void setManageAppDone(int done) {
        manageAppDone = done;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        // Apps are loaded before the adapter exists, because the adapter's getCount reads
        // homeApps.
        loadApps();
        ViewPagerX pager = (ViewPagerX) findViewById(R.id.launcher_pager);
        adapter = new PagesAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Opens on the home page; the quick-settings and contacts pages lie at indices 0 and 1,
        // before it.
        pager.setCurrentItem(HOME_PAGE);
        // Registered here and unregistered in onDestroy, so each instance listens only for its own
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(manageReceiver,
                new IntentFilter("action.app.manage"));
        // The listener is kept in a field because the preferences hold it only weakly.
        PrefUtils.registerListener(this, badgeListener);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(manageReceiver);
        PrefUtils.unregisterListener(this, badgeListener);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a home page restored after a configuration change.
        if (fragment instanceof HomeFragment) {
            HomeFragment home = (HomeFragment) fragment;
            home.setIconCount(HOME_APP_COUNT);
            home.setCompactLayout(isInMultiWindowMode());
            home.setCardViews(new ArrayList<View>(Arrays.asList(new WeatherWidgetView(this),
                    new CalendarWidgetView(this), new SportWidgetView(this))));
        }
    }

    @Override
    public List<AppEntry> getAppList() {
        // Returns the live list, not a copy; it changes whenever loadApps runs again.
        return homeApps;
    }

    /**
     * Reads the launchable apps and the stored home apps, storing the default tiles on first
     * start. Skipped while the manage screen is still writing the table.
     */
    private void loadApps() {
        // -1 means the table is being rewritten, so a read now could see a partial list. The
        // receiver reloads once done = 1 arrives.
        if (manageAppDone == -1) {
            return;
        }
        // A null package asks for every package. This app's own activities are left out of the
        // result, which is why resolve looks them up separately.
        launchableApps = AppUtils.queryLaunchableApps(this, null);
        appListLoaded = true;
        AppInfoDao dao = DataBase.getInstance(this).appInfoDao();
        List<AppEntry> stored = dao.getAll();
        if (stored.isEmpty()) {
            for (String activityName : DEFAULT_HOME_ACTIVITIES) {
                AppEntry entry = new AppEntry();
                // stored.size() grows by one on each pass, giving positions 0, 1 and 2.
                entry.position = stored.size();
                entry.packageName = getPackageName();
                entry.activityName = activityName;
                stored.add(entry);
            }
            dao.insertAll(stored);
            // The rows are read back from the table rather than kept as built, so homeApps holds
            // the rows as stored.
            stored = dao.getAll();
        }
        // Cleared and refilled in place, so callers that got the list from getAppList see the new
        // contents.
        homeApps.clear();
        for (AppEntry entry : stored) {
            // Rows that no longer resolve stay in the table but are not shown.
            if (resolve(entry)) {
                homeApps.add(entry);
            }
        }
    }

    /**
     * Fills in label and icon; false for an app that is no longer installed.
     */
    private boolean resolve(AppEntry entry) {
        // This app's own activities are not in launchableApps, so the package manager looks them
        // up directly; a missing activity returns false.
        if (getPackageName().equals(entry.packageName)) {
            try {
                PackageManager pm = getPackageManager();
                ActivityInfo info = pm.getActivityInfo(
                        new ComponentName(entry.packageName, entry.activityName), 0);
                entry.label = info.loadLabel(pm).toString();
                entry.appIcon = info.loadIcon(pm);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        // Matches on both package and activity name, because one package can have several launcher
        // activities. The label and icon are copied from the matching launchable entry.
        for (AppEntry app : launchableApps) {
            if (app.packageName.equals(entry.packageName)
                    && app.activityName.equals(entry.activityName)) {
                entry.label = app.label;
                entry.appIcon = app.appIcon;
                return true;
            }
        }
        return false;
    }

    private class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Six apps fit on the home page and each app page takes eight more, rounded up. So 6
            // or fewer apps give 3 pages, 7 to 14 give 4, and 15 give 5.
            int extraApps = Math.max(0, homeApps.size() - HOME_APP_COUNT);
            return FIRST_APP_PAGE + (extraApps + APPS_PER_PAGE - 1) / APPS_PER_PAGE;
        }

        @Override
        public Fragment getItem(int index) {
            if (index == WIDGET_PAGE) {
                return new WidgetFragment();
            }
            if (index == CONTACT_PAGE) {
                return new ContactFragment();
            }
            if (index == HOME_PAGE) {
                return new HomeFragment();
            }
            AppFragment page = new AppFragment();
            Bundle args = new Bundle();
            args.putInt("appCount", HOME_APP_COUNT);
            // Page index 3 gets position 4, index 4 gets position 5, and so on.
            args.putInt("position", FIRST_APP_PAGE_POSITION + index - FIRST_APP_PAGE);
            page.setArguments(args);
            return page;
        }

        /**
         * App pages past the last one that the home apps need are dropped after a reload.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof AppFragment) {
                int position = ((AppFragment) object).getArguments().getInt("position");
                // Turns the stored position back into a page index, so position 5 is index 4. With
                // 20 home apps there are 5 pages; after a reload to 10 apps getCount is 4, so that
                // page returns POSITION_NONE and is removed. The quick-settings, contacts and home
                // pages always stay.
                if (FIRST_APP_PAGE + position - FIRST_APP_PAGE_POSITION >= getCount()) {
                    return PagerAdapter.POSITION_NONE;
                }
            }
            return PagerAdapter.POSITION_UNCHANGED;
        }
    }
}
