/*
 * Shows a preference screen that adds every activity handling ACTION_SET_WALLPAPER to the entries
 * loaded from the wallpaper_settings XML. The hosting activity only styles its toolbar and places
 * the fragment in the content area. The fragment gives each found activity a preference with an
 * explicit intent, and tapping such a preference starts that activity and finishes the host.
 */
package com.bravimex.easymode.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.bravimex.easymode1.R;

import java.util.List;

public class WallpaperSuggestionActivity extends AppCompatActivity {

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No setContentView is called; the fragment fills android.R.id.content and the toolbar
        // comes from the theme's action bar.
        initToolbar();

        getFragmentManager().beginTransaction().replace(android.R.id.content, new WallpaperSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class WallpaperSettingsFragment extends PreferenceFragment {

        /**
         * Builds one Preference per matching activity, each carrying a copy of the base intent
         * aimed at that exact component.
         */
        private void loadWallpaperApps() {
            final Intent baseIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
            final PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(baseIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            final PreferenceScreen screen = getPreferenceScreen();
            // With ordering-as-added turned off, preferences without an explicit order are sorted
            // alphabetically by title rather than in query order.
            screen.setOrderingAsAdded(false);
            for (ResolveInfo r : list) {
                Preference pref = new Preference(getContext());
                final Intent intent = new Intent(baseIntent)
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        .setComponent(new ComponentName(
                                r.activityInfo.packageName, r.activityInfo.name));
                pref.setIntent(intent);
                CharSequence title = r.loadLabel(pm);
                // Falls back to the package name so the row never shows an empty title.
                if (title == null) {
                    title = r.activityInfo.packageName;
                }
                pref.setTitle(title);
                pref.setIcon(r.loadIcon(pm));
                screen.addPreference(pref);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML is loaded first so getPreferenceScreen returns a screen for
            // loadWallpaperApps to add to.
            addPreferencesFromResource(R.xml.wallpaper_settings);
            loadWallpaperApps();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Preferences without an intent, such as ones from the XML, get the default handling.
            if (preference.getIntent() == null) {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }

            startActivity(preference.getIntent());
            getActivity().finish();
            return true;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            ListView listView = v.findViewById(android.R.id.list);
            if (listView != null) {
                // Removes the dividers between the preference rows.
                listView.setDivider(null);
            }
        }
    }
}
