/*
 * Host activities expose their app list through this for grid pages to fill from.
 */
package com.bravimex.easymode.home;

import com.bravimex.easymode.model.AppEntry;

import java.util.List;

public interface AppListProvider {
	List<AppEntry> getAppList();
}
