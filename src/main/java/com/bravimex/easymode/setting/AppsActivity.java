/*
 * Shows every launchable app sorted by name and launches the one tapped. The delete menu switches
 * to an uninstall mode that lists only entries marked selected, where a tap starts the system
 * uninstall. deleteMode decides both what a tap does and whether rows show the delete icon.
 * refreshList flips deleteMode each time it points the adapter at the other list. A
 * package-removed receiver, registered in onCreate, drops a removed package's rows from both lists
 * while the activity lives.
 */
package com.bravimex.easymode.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode1.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppsActivity extends Activity implements AdapterView.OnItemClickListener {

  private AppsListAdapter adapter;
  /**
   * Entries of appList whose selected flag is set; these are the same objects, and this list is
   * shown in uninstall mode.
   */
  private List<AppEntry> userApps;
  /**
   * This activity's own copy of launchableApps in name order. The adapter shows this list object
   * directly in normal mode.
   */
  public List<AppEntry> appList;
  private Menu menu;
  private PackageManager packageManager;
  private boolean deleteMode;
  private PackageRemovedReceiver receiver;

  /**
   * Starts the system uninstall for the package, using ACTION_DELETE before Android P and
   * ACTION_UNINSTALL_PACKAGE from P on. Failures are only logged.
   */
  private void uninstallApp(String packageName) {
    LogUtils.logDebug("AppsActivity", "delete item " + packageName);
    try {
      Uri packageURI = Uri.parse("package:" + packageName);
      Intent uninstallIntent;
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
      } else {
        uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
      }
      AppsActivity.this.startActivity(uninstallIntent);
    } catch (Exception e) {
      LogUtils.logError("AppsActivity", "delete app fail! " + e.getMessage());
    }
  }

  /**
   * Logs the launch to analytics first, then starts the package's launch intent. Any failure to
   * start shows a toast and is logged.
   */
  private void launchApp(String packageName) {
    Bundle bundle = new Bundle();
    bundle.putString("package_name", packageName);
    bundle.putString("source", "all_apps");
    AnalyticsUtils.logEvent(this, "app_launched", bundle);

    try {
      Intent applicationIntent = packageManager.getLaunchIntentForPackage(packageName);
      startActivity(applicationIntent);
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "App not exist",
                     Toast.LENGTH_SHORT).show();
      LogUtils.logError("AppsActivity", "App not exist. " + e.getMessage());
    }
  }

  /**
   * If LauncherActivity has not loaded apps yet, shows a notice and finishes. Otherwise it fills
   * the list in normal mode.
   */
  private void initList() {
    if(LauncherActivity.appListLoaded == false) {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_manage_loading), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    packageManager = AppsActivity.this.getPackageManager();
    userApps = new ArrayList<>();
    ListView listView = (ListView) findViewById(R.id.applist);
    listView.setOnItemClickListener(this);
    adapter = new AppsListAdapter();
    appList = new ArrayList<>(LauncherActivity.launchableApps);
    AppUtils.sortByName(appList);
    adapter.setItems(appList);
    for (AppEntry appInfo: appList) {
      if(appInfo.selected) {
        userApps.add(appInfo);
      }
    }
    listView.setAdapter(adapter);
  }

  /**
   * Flips deleteMode as well as swapping the list, so it is called only on a mode change: with
   * userApps to enter uninstall mode and with appList to leave it.
   */
  private void refreshList(List<AppEntry> listItems) {
    deleteMode = !deleteMode;
    adapter.setItems(listItems);
    adapter.notifyDataSetChanged();
  }

  private void registerPackageReceiver() {
    LogUtils.logDebug("AppsActivity", "registerPackageBroadcast");
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    intentFilter.addDataScheme("package");
    receiver = new PackageRemovedReceiver();
    registerReceiver(receiver, intentFilter);
  }

  /**
   * Back first leaves uninstall mode, restoring the title, the delete item and the full list. Only
   * in normal mode does it close the screen.
   */
  @Override
  public void onBackPressed() {
    LogUtils.logDebug("AppsActivity", "onBackPressed");
    if (deleteMode) {
      setTitle(R.string.apps);
      if(menu != null) {
        menu.findItem(R.id.deletemenu).setVisible(true);
      }
      refreshList(appList);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.apps_activity);
    ActionBar ab = getActionBar();
    if (ab != null) {
      ab.setHomeButtonEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
    }
    initList();
    registerPackageReceiver();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu mMenu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, mMenu);
    // Kept so that mode changes can hide or show the delete item.
    menu = mMenu;
    return super.onCreateOptionsMenu(mMenu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // receiver is null only if onCreate did not reach registration.
    if(receiver != null) {
      unregisterReceiver(receiver);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // The position indexes the adapter's current list, which is userApps in uninstall mode.
    String packageName = adapter.getItems().get(position).packageName;
    LogUtils.logDebug("AppsActivity",
              "onItemClick " + position + " : " + packageName);
    if (!deleteMode) {
      launchApp(packageName);
    } else {
      uninstallApp(packageName);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      // The home button mirrors back: it leaves uninstall mode if active, otherwise it finishes.
      case android.R.id.home:
        LogUtils.logDebug("AppsActivity", "home");
        if (deleteMode) {
          setTitle(R.string.apps);
          if(menu != null) {
            menu.findItem(R.id.deletemenu).setVisible(true);
          }
          refreshList(appList);
        } else {
          finish();
        }
        return true;
      case R.id.deletemenu:
        LogUtils.logDebug("AppsActivity", "delete");
        // Ignored when already in uninstall mode, because refreshList would flip the mode back.
        if (!deleteMode) {
          setTitle(R.string.uninstall);
          if(menu != null) {
            menu.findItem(R.id.deletemenu).setVisible(false);
          }
          refreshList(userApps);
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Keeps a reference to the caller's list, so removals from appList or userApps show after
   * notifyDataSetChanged.
   */
  private class AppsListAdapter extends BaseAdapter {

    private List<AppEntry> items = new ArrayList<AppEntry>();

    public AppsListAdapter() {
      super();
    }

    public List<AppEntry> getItems() {
      return items;
    }

    public void setItems(List<AppEntry> items) {
      this.items = items;
    }

    @Override
    public int getCount() {
      LogUtils.logDebug("AppsActivity", "size =" + items.size());
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LogUtils.logDebug("AppsActivity", "getView " + position);
      ViewHolder viewHolder = null;
      // New rows get a ViewHolder stored as their tag; recycled rows reuse it.
      if (convertView == null) {
        convertView = LayoutInflater.from(AppsActivity.this).inflate(R.layout.appslist_item, null, true);
        viewHolder = new ViewHolder();
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.appicon);
        viewHolder.label = (TextView) convertView.findViewById(R.id.apptext);
        viewHolder.deleteButton = (ImageView) convertView
            .findViewById(R.id.deletebtn);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      AppEntry entry = items.get(position);
      if(entry != null) {
        viewHolder.icon.setImageDrawable(entry.appIcon);
        viewHolder.label.setText(entry.label);
        LogUtils.logDebug("AppsActivity", "isDeleteMode = " + deleteMode);
        // The delete icon shows only in uninstall mode.
        viewHolder.deleteButton.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
      }
      return convertView;
    }

    class ViewHolder {

      private ImageView icon;
      private TextView label;
      private ImageView deleteButton;
    }
  }

  /**
   * Listens for package removals and prunes the lists of the removed package.
   */
  private class PackageRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Uri data = intent.getData();
      String action = intent.getAction();

      if (action != null && action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
        if(data == null) {
          return;
        }
        String deletePkg = data.getSchemeSpecificPart();

        // If the package still has launchable activities, its rows stay.
        if(AppUtils.queryLaunchableApps(AppsActivity.this, deletePkg).isEmpty() != true) {
          return;
        }

        LogUtils.logDebug("AppsActivity", "ACTION_PACKAGE_REMOVED, deletePkg:" + deletePkg);
        if(deletePkg != null && deletePkg.isEmpty() != true) {

          // Removing from appList and userApps also changes whichever of them the adapter holds.
          for (Iterator<AppEntry> iterator = appList.iterator(); iterator.hasNext(); ) {
            AppEntry appInfo = iterator.next();
            // Every launcher activity of the package loses its row in each list.
            if(appInfo.packageName.equals(deletePkg)) {
              iterator.remove();
            }
          }

          for (Iterator<AppEntry> iterator = userApps.iterator(); iterator.hasNext(); ) {
            AppEntry appInfo = iterator.next();
            if(appInfo.packageName.equals(deletePkg)) {
              iterator.remove();
            }
          }
        }
        // Refreshes the rows for whichever list is current.
        adapter.notifyDataSetChanged();
      }
    }
  }

}
