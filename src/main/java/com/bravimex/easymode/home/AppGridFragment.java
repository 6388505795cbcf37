/*
 * Fills one page of a launcher-style grid with app icons from the hosting activity's app list,
 * then hides the slots left over. Subclasses supply the grid view and the page's starting index
 * into the list, so several pages can share one list. When the multi-window mode changes, a flag
 * is written to a private SharedPreferences file, and each fill reads it back to pick the label
 * size. onAttach must run before either method, since it creates the preferences handle.
 */
package com.bravimex.easymode.home;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.PrefUtils;
import com.bravimex.easymode1.R;

import java.util.List;

public abstract class AppGridFragment extends Fragment {

	/**
	 * Log tag for the errors and exceptions logged here.
	 */
	private String tag = "BaseFragment";
	/**
	 * Set in onAttach; stays null until the fragment is attached.
	 */
	public Context context;
    private SharedPreferences prefs;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
        prefs = context.getSharedPreferences("SCREEN_MODE", Context.MODE_PRIVATE);
	}


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // apply() writes asynchronously, and the new flag only changes label sizes on the next
        // fillAppIcons call.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IN_MULTI_WINDOW", isInMultiWindowMode);
        editor.apply();

    }



	/**
	 * fill app icons in grid
	 * @param iconNum: the number of icons shown on this page.
	 */
	public void fillAppIcons(int iconNum, View appViewRoot) {
		// Does nothing if the subclass finds no grid or the host activity is not an
		// AppListProvider.
		GridLayout layout = findIconLayout(appViewRoot);

		if (layout == null) return;

		// Slot i shows list entry i + pageOffset.
		int pageOffset = getPageOffset();

		if (getActivity() instanceof AppListProvider) {
			List<AppEntry> appList = ((AppListProvider)getActivity()).getAppList();

			if (appList == null) {
				LogUtils.logError(tag, "getAppList fail");
				return;
			}
			
			int totalApps = appList.size();
			int i;
			// Fills slots in order until iconNum or the end of the list, and i keeps its stop
			// value so the hiding loop starts at the first unfilled slot. For example, 15 apps,
			// offset 12 and iconNum 6 fill slots 0 to 2 and stop at i = 3.
			for (i = 0; i < iconNum; i++) {
				int appIndex = i + pageOffset;

				if (appIndex >= totalApps)
					break;

				View appIcon = layout.getChildAt(i);
				final AppEntry appInfo = appList.get(appIndex);
				// A missing child view ends the whole fill, so the hiding pass below does not run.
				if (appIcon == null) return;
				// A slot hidden by an earlier fill with fewer apps shows again.
				appIcon.setVisibility(View.VISIBLE);

				final ImageView appIconView = (ImageView)appIcon.findViewById(R.id.app_icon_iv);
				appIconView.setImageDrawable(appInfo.appIcon);

				final TextView appNameView = (TextView)appIcon.findViewById(R.id.app_icon_tv);
                // Labels are 10sp in multi-window mode and 20sp otherwise, following the last flag
                // stored by onMultiWindowModeChanged.
                if (prefs.getBoolean("IN_MULTI_WINDOW", false)){
                    appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }else {
                    appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
				appNameView.setText(appInfo.label);
				// Dialer and messaging packages and two other specific packages get fixed view
				// ids, and those last two also show a notification count read from PrefUtils,
				// defaulting to 0. The system dialer package counts as dialer unless its activity
				// is PeopleActivity. Any other app gets an id computed from its package name by
				// AppUtils.stringToColor.
				if ("com.google.android.dialer".equals(appInfo.packageName)
						|| ("com.android.dialer".equals(appInfo.packageName)
						&& !"com.android.dialer.PeopleActivity".equals(appInfo.activityName))) {
					appIcon.setId(R.id.app_icon_dialer);
				} else if ("com.google.android.apps.messaging".equals(appInfo.packageName)
						|| "com.android.mms".equals(appInfo.packageName)) {
					appIcon.setId(R.id.app_icon_sms);
				} else if ("com.facebook.katana".equals(appInfo.packageName)) {
					appIcon.setId(R.id.app_icon_facebook);
					AppUtils.setNotifyCount(appIcon, PrefUtils.getInt(getActivity(), PrefUtils.facebookPackage, 0));
				} else if ("com.whatsapp".equals(appInfo.packageName)) {
					appIcon.setId(R.id.app_icon_whatsapp);
					AppUtils.setNotifyCount(appIcon, PrefUtils.getInt(getActivity(), PrefUtils.whatsappPackage, 0));
				} else {
					appIcon.setId(AppUtils.stringToColor(appInfo.packageName));
				}
				// The listener captures appInfo, so each slot launches the entry it was last
				// filled with.
				appIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a missing target activity is caught and logged; other exceptions
						// from the launch propagate.
						try {
                            // A click after the fragment has lost its activity does nothing.
                            if (getActivity() != null) {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setClassName(appInfo.packageName, appInfo.activityName);
                                if (!getActivity().getPackageName().equals(appInfo
                                        .packageName)) {
                                    //只有启动另一个应用活动时才需要
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    // Another app starts in its own task, reset if one already
                                    // exists; an activity of this app starts in a new task after
                                    // that task is cleared.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                            .FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }

                                // The reveal animation starts at the clicked icon's centre with
                                // the icon's width and height.
                                Bundle opt = ActivityOptions.makeClipRevealAnimation(v, v
                                        .getWidth() / 2, v.getHeight() / 2, v.getWidth(), v
                                        .getHeight()).toBundle();
                                getActivity().startActivity(intent, opt);
                                // Analytics record the package name for other apps; for this app's
                                // own activities a fixed label is chosen by activity-name suffix,
                                // and an activity matching none of the three suffixes is logged
                                // without package_name.
                                Bundle bundle = new Bundle();
                                if (!getActivity().getPackageName().equals(appInfo.packageName)) {
                                    bundle.putString("package_name", appInfo.packageName);
                                } else {
                                    if (appInfo.activityName.endsWith("SettingActivity")){
                                        bundle.putString("package_name", "easy_mode_settings");
                                    }else if (appInfo.activityName.endsWith("AppsActivity")){
                                        bundle.putString("package_name", "all_apps");
                                    }else if (appInfo.activityName.endsWith("AppManageListActivity")){
                                        bundle.putString("package_name", "add_app");
                                    }
                                }

                                bundle.putString("source", "homescreen");
                                AnalyticsUtils.logEvent(getActivity(), "app_launched", bundle);
                            }
						} catch (android.content.ActivityNotFoundException ex){
							LogUtils.logException(tag, "OnClickListener appInfo:"+appInfo, ex);
						}
					}
				});
			}
			
			// Hide the remaining slots of the grid.
			for(; i < 8; i++){
			    View appIcon = layout.getChildAt(i);
                if (appIcon == null){
                    continue;
                }
                // Slots up to index 7 are hidden. With 6 or 4 icons, a short last page keeps its
                // empty slots below iconNum INVISIBLE so they still take grid space and sets slots
                // beyond iconNum GONE; in the 15-app example, slots 3 to 5 become INVISIBLE and 6
                // to 7 GONE. Any other iconNum leaves every unfilled slot INVISIBLE.
                if(iconNum == 6 || iconNum ==4){
                    if((totalApps - pageOffset < iconNum) && i < iconNum){
                        appIcon.setVisibility(View.INVISIBLE);
                    }else{
                        appIcon.setVisibility(View.GONE);
                    }
                }else {
                    appIcon.setVisibility(View.INVISIBLE);
                }

            }

		}
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void onAppsCleared() {
	}
	
	/**
	 * Index in the app list of this page's first icon.
	 */
	public abstract int getPageOffset();
	
	/**
	 * Returns the grid whose children are the icon slots, or null to skip filling.
	 */
	public abstract GridLayout findIconLayout(View appViewRoot);
	
}
