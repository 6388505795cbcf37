/*
 * Static helpers with no shared state. They query launcher activities into AppEntry objects, sort
 * them by label, set a tile's badge, derive a stable colour from a string and take two screen
 * measurements.
 */
package com.bravimex.easymode.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode1.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * App list, screen and badge helpers shared by the pages and the settings screens.
 */
public class AppUtils {

    /**
     * The launcher activities of every installed app, or of one package when packageName is not
     * null, leaving out this app itself. Apps that are not system apps are flagged selected, as
     * the ones that can be uninstalled.
     */
    public static List<AppEntry> queryLaunchableApps(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A null package leaves the intent unrestricted, so every package is queried.
        intent.setPackage(packageName);
        List<AppEntry> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            // This app is skipped here; LauncherActivity.resolve looks up its own activities
            // separately.
            if (context.getPackageName().equals(info.activityInfo.packageName)) {
                continue;
            }
            AppEntry entry = new AppEntry();
            entry.packageName = info.activityInfo.packageName;
            entry.activityName = info.activityInfo.name;
            entry.label = info.loadLabel(pm).toString();
            entry.appIcon = info.loadIcon(pm);
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            // An app without application info counts as one that cannot be uninstalled.
            entry.selected = appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            apps.add(entry);
        }
        return apps;
    }

    public static void sortByName(List<AppEntry> apps) {
        // The collator follows the default locale, so labels sort in the user's alphabetical order
        // rather than by character code.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                // String.valueOf turns a null label into "null" instead of throwing, and that
                // entry then sorts as that word.
                return collator.compare(String.valueOf(a.label), String.valueOf(b.label));
            }
        });
    }

    /**
     * Shows the count on the tile's badge, or hides the badge for 0.
     */
    public static void setNotifyCount(View appIcon, int count) {
        // A tile without a badge view is left alone.
        TextView badge = (TextView) appIcon.findViewById(R.id.app_icon_badge);
        if (badge == null) {
            return;
        }
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An opaque colour made from the string's hash, the same for the same string.
     */
    public static int stringToColor(String text) {
        // Keeps the low 24 bits of the hash as red, green and blue, and forces full alpha. "a"
        // hashes to 97, which gives 0xFF000061, a near-black blue.
        return 0xFF000000 | (text.hashCode() & 0x00FFFFFF);
    }

    /**
     * Screen height less the status bar, in pixels.
     */
    public static int getContentHeight(Activity activity) {
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // getIdentifier returns 0 when the platform has no such dimension, and then the full
        // height is returned.
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            height -= activity.getResources().getDimensionPixelSize(statusBarId);
        }
        return height;
    }

    /**
     * A phone-sized screen, narrower than 600dp.
     */
    public static boolean isSmallScreen(Activity activity) {
        // The smallest screen width does not change when the device rotates, so neither does the
        // result.
        return activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
