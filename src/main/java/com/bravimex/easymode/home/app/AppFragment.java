/*
 * Supplies one page of app icons for a paged home grid: it inflates the page layout, names the
 * GridLayout that holds the icons, and works out which app index the page starts at. Each resume
 * runs onAppsCleared, which refills the grid with eight icons once the root view has been
 * inflated.
 */
package com.bravimex.easymode.home.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.bravimex.easymode.home.AppGridFragment;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode1.R;

public class AppFragment extends AppGridFragment {
    private View rootView;
    private int cachedAppCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logVerbose("AppFragment", "onCreateView");
        rootView = inflater.inflate(R.layout.app_fragment, container, false);
        return rootView;
    }

    @Override
    public int getPageOffset() {
        if (getArguments() != null) {
            int originCount = getArguments().getInt("appCount", 0);
            SharedPreferences preferences = context.getSharedPreferences("HOME_APP_COUNT_TABLE",
                    Context.MODE_PRIVATE);
            cachedAppCount = preferences.getInt("HOME_APP_COUNT_KEY", originCount);
            // A stored value of zero, like a missing one, falls back to the appCount argument.
            if (cachedAppCount == 0) {
                cachedAppCount = originCount;
            }
            // Pages from position 4 on hold eight icons each, counted after the app count; with a
            // count of 10, page 5 starts at 10 + 1 * 8 = 18, and page 4 at 10.
            return cachedAppCount + (getArguments().getInt("position") - 4) * 8;
        }
        return 0;
    }

    @Override
    public GridLayout findIconLayout(View layoutView) {
        return (GridLayout) layoutView.findViewById(R.id.app_gl);
    }

    /**
     * Runs onAppsCleared() right after super.onResume(), so the grid is refilled with 8 icons once
     * rootView exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        onAppsCleared();
    }

    @Override
    public void onAppsCleared() {
        super.onAppsCleared();
        if (rootView != null) {
            fillAppIcons(8, rootView);
        }
    }
}
