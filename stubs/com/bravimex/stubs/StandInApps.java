/*
 * Stand-in, for Robolectric runs only: installs apps of other makers into Robolectric's package
 * manager, each with one activity that answers the given intent filter (MAIN and LAUNCHER unless
 * another is given).
 */
package com.bravimex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * Installs a package with one enabled, exported activity into Robolectric's shadow package manager
 * and attaches an intent filter to it, so intent lookups in tests find that activity; the shorter
 * overload uses MAIN with LAUNCHER.
 */
public class StandInApps {

    public static void install(Context context, String packageName, String activityName,
                               String label, boolean system) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        install(context, packageName, activityName, label, system, filter);
    }

    public static void install(Context context, String packageName, String activityName,
                               String label, boolean system, IntentFilter filter) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.name = label;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = activityName;
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        activity.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        try {
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                    new ComponentName(packageName, activityName), filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
