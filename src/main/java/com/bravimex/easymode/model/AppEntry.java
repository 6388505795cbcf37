/*
 * Plain public fields shared by stored home rows, launchable apps and manage-list rows. Which
 * fields are filled depends on where the entry came from.
 */
package com.bravimex.easymode.model;

import android.graphics.drawable.Drawable;

/**
 * One app row: a stored AppInfo row (id, position, package and activity) or a launchable app with
 * its label and icon. type 1 marks a header row in the manage list; selected marks an app that
 * can be uninstalled.
 */
public class AppEntry {
    public int id;
    public int position;
    public String packageName;
    public String activityName;
    public String label;
    public Drawable appIcon;
    public int type;
    public boolean selected;
}
