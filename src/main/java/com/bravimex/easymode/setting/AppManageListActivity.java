/*
 * Lets the user choose and order the apps kept in a stored selection, shown in one drag-sortable
 * list with a selected section above an all-apps section. On every start LoadAppsTask reads the
 * stored rows from the database and merges them through buildAppList with
 * LauncherActivity.launchableApps. Taps move entries between the sections and drops reorder the
 * selected section, each rebuilding listItems from selectedApps. onPause writes the selection back
 * on the same single-thread executor the load uses and announces it with a local broadcast. The
 * adapter, the listeners and the save all share listItems and selectedApps, which must keep the
 * row layout built in buildAppList.
 */
package com.bravimex.easymode.setting;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.easymode.data.AppInfoDao;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.PrefUtils;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode1.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppManageListActivity extends ListActivity implements
    AdapterView.OnItemClickListener, View.OnClickListener {

  private final String TAG = AppManageListActivity.class.getSimpleName();
  private PackageManager packageManager;

  /**
   * The two section header rows, both of type 1. Index 0 heads the selection and index 1 heads the
   * remaining apps.
   */
  private ArrayList<AppEntry> headerItems;

  private ManageAppListAdapter adapter;
  /**
   * Rows in display order: the selection header, the selected entries at positions 1 to
   * selectedApps.size(), the all-apps header, then the unselected apps by name.
   */
  private ArrayList<AppEntry> listItems;
  /**
   * The stored selection in saved order; an entry's index plus one is its row position in
   * listItems.
   */
  private ArrayList<AppEntry> selectedApps;
  private Context context;
  private DragSortListView.DropListener dropListener = new

      DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
      // The drag has to start no further down than the last selected row. With 3 selected, rows 1
      // to 3 hold the selection, so from = 5 is ignored.
      if (from != to && from <= selectedApps.size()) {
        if (!dirty) {
          dirty = true;
        }
        reordered = true;

        AppEntry fromEntry = listItems.get(from);
        AppEntry toEntry = listItems.get(to);
        int fromIndexInSelection = selectedApps.indexOf(fromEntry);
        int toIndexInSelection = selectedApps.indexOf(toEntry);

        // Only a drop onto another selected entry moves anything. The selected rows are pulled out
        // of listItems, reordered in selectedApps and put back below the first header.
        if (toIndexInSelection != -1) {
          listItems.removeAll(selectedApps);
          selectedApps.remove(fromEntry);
          // Example: with selection [A,B,C], dragging C (index 2) onto A (index 0) inserts C
          // before A, giving [C,A,B].
          if (fromIndexInSelection > toIndexInSelection) {
            selectedApps.add(toIndexInSelection, fromEntry);
          } else {
            // keep the target index within the shortened list
            int toDest = toIndexInSelection;
            int selectedCount = selectedApps.size();
            if (toIndexInSelection >= selectedCount) {
              toDest = selectedCount;
            }
            // Example: dragging A (index 0) onto C (index 2) leaves [B,C] of size 2 after the
            // removal, so the target 2 is clamped to 2, giving [B,C,A].
            selectedApps.add(toDest, fromEntry);
          }
          // headerItems.size() - 1 is 1, the row just below the selection header.
          listItems.addAll(headerItems.size() - 1, selectedApps);
        }

        adapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * The stored entry for this screen. It is taken out of the selection when rows are built and put
   * back on save, so it stays stored without being listed.
   */
  private AppEntry selfApp;

  /**
   * Kinds of change made since the last save; they are read only to name the action in the
   * analytics event in onPause.
   */
  private boolean reordered;
  private boolean added;
  private boolean deleted;
  private ProgressDialog progressDialog;
  private AppInfoDao appDao;

  private View guideLayout;
  private View tip1View;
  private View tip2View;

  /**
   * Set by any change. onPause saves only while it is true, and the save task clears it.
   */
  private boolean dirty = false;
  /**
   * Carries the delayed progress-dialog show, which is cancelled when loading ends or the activity
   * is destroyed.
   */
  private Handler handler = new Handler();
  /** Runs the saves and the loads one after another, so a load never reads a half-written table. */
  private static final Executor DATABASE_EXECUTOR = Executors.newSingleThreadExecutor();

  /**
   * Looks up the manifest entry for the entry's component; when the package manager does not know
   * it, it logs and returns null.
   */
  private ActivityInfo resolveActivityInfo(final AppEntry appInfo) {
    try {
      final ComponentName cn = new ComponentName(appInfo.packageName, appInfo.activityName);
      return packageManager.getActivityInfo(cn, 0);
    } catch (PackageManager.NameNotFoundException e) {
      LogUtils.logException(TAG, "getAppInfoName appInfo:" + appInfo, e);
    }
    return null;
  }

  /**
   * Builds the rows from the stored selection and the launchable apps, and changes selectedApps on
   * the way. This screen's own entry moves to selfApp so it never shows as a row. Entries for
   * other activities of this app stay, with label and icon from the package manager. Any other
   * entry that is no longer launchable is dropped. Matched apps are removed from the copy, so no
   * app appears in both sections. It works on the stored selection it is given, which the field
   * takes over only on the main thread.
   */
  private ArrayList<AppEntry> buildAppList(ArrayList<AppEntry> selectedApps) {
    // A copy, so removing matched apps leaves the shared launchableApps list untouched.
    ArrayList<AppEntry> clone = new ArrayList<>(LauncherActivity.launchableApps);
    String launcherPkg = getApplication().getPackageName();
    for (Iterator<AppEntry> itemSelect = selectedApps.iterator(); itemSelect.hasNext(); ) {
      AppEntry appInfoSelected = itemSelect.next();
      // Entries of this app are kept without being matched against launchableApps.
      if(appInfoSelected.packageName.equals(launcherPkg)) {
        if(appInfoSelected.activityName.equals(AppManageListActivity.class.getName())) {
          selfApp = appInfoSelected;
          itemSelect.remove();
          continue;
        }
        ActivityInfo activityInfo = resolveActivityInfo(appInfoSelected);
        if(activityInfo != null) {
          appInfoSelected.label = activityInfo.loadLabel(packageManager).toString();
          appInfoSelected.appIcon = activityInfo.loadIcon(packageManager);
        }
        continue;
      }
      boolean exist = false;
    // Linear search for a launchable app with the same package and activity name.
    for (Iterator<AppEntry> itemClone = clone.iterator(); itemClone.hasNext(); ) {
        AppEntry appInfoClone = itemClone.next();
        if (appInfoClone.packageName.equals(appInfoSelected.packageName)
            && appInfoClone.activityName.equals(appInfoSelected.activityName)) {
          exist = true;
          if(appInfoSelected.label == null) {
            appInfoSelected.label = appInfoClone.label;
          }
          if(appInfoSelected.appIcon == null) {
            appInfoSelected.appIcon = appInfoClone.appIcon;
          }
          itemClone.remove();
          break;
        }
      }

      if (!exist) {
        itemSelect.remove();
      }
    }
    // Example: headers H1 and H2, selection [A,B] and remaining apps [D,C] give the rows H1, A, B,
    // H2, C, D.
    AppUtils.sortByName(clone);
    clone.addAll(0, headerItems);
    clone.addAll(1, selectedApps);
    return clone;
  }

  /**
   * Builds the header rows and the progress dialog. If LauncherActivity has not finished loading
   * apps, it shows a notice and finishes instead.
   */
  private void initData() {
    context = this;
    if(LauncherActivity.appListLoaded == false) {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_manage_loading), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    packageManager = getApplicationContext().getPackageManager();
    headerItems = new ArrayList<AppEntry>();

    AppEntry selectedHeader = new AppEntry();
    selectedHeader.label = getResources().getString(R.string.app_manage_selected_apps);
    // Type 1 makes the adapter draw this row with the header layout.
    selectedHeader.type = 1;
    headerItems.add(selectedHeader);
    AppEntry allHeader = new AppEntry();
    allHeader.label = getResources().getString(R.string.app_manage_all_apps);
    allHeader.type = 1;
    headerItems.add(allHeader);
    progressDialog = new ProgressDialog(context);
    progressDialog.setTitle(R.string.app_manage_loading);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCanceledOnTouchOutside(false);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.home_back:
        this.onBackPressed();
        break;
      case R.id.tv_got1:
        tip1View.setVisibility(View.GONE);
        tip2View.setVisibility(View.VISIBLE);
        break;
      case R.id.tv_got2:
        tip2View.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);
        PrefUtils.putBoolean2(context, PrefUtils.appManageFirstEnter, true);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_manage);
    ActionBar actionBar = getActionBar();
    if(actionBar != null) {
      actionBar.hide();
    }
    initData();
    // Works only while the layout's list is a DragSortListView, since getListView casts to it.
    DragSortListView listView = getListView();
    listView.setDropListener(dropListener);
    listView.setOnItemClickListener(this);

    guideLayout = findViewById(R.id.layout_guide);
    tip1View = findViewById(R.id.rv_tip1);
    tip2View = findViewById(R.id.rv_tip2);

    View tv_got1 = findViewById(R.id.tv_got1);
    View tv_got2 = findViewById(R.id.tv_got2);
    findViewById(R.id.home_back).setOnClickListener(this);

    // The guide and its buttons are set up only while the first-visit flag is unset.
    if (!PrefUtils.getBoolean2(context, PrefUtils.appManageFirstEnter, false)) {
      guideLayout.setVisibility(View.VISIBLE);
      tv_got1.setOnClickListener(this);
      tv_got2.setOnClickListener(this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes a pending dialog show so it cannot run after the activity is gone.
    handler.removeCallbacksAndMessages(null);
    if(progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, final int position,
      long id) {
    // Header rows have no check box, and rows for this app's own activities have a disabled one,
    // so taps on them change nothing.
    CheckBox check = (CheckBox) view.findViewById(R.id.check_box);
    if(check == null || !check.isEnabled()) return;
    check.toggle();
    // Cuts listItems down to the unselected apps so the tapped entry can move between sections.
    // The rows are then rebuilt in the layout buildAppList produces.
    listItems.removeAll(headerItems);
    listItems.removeAll(selectedApps);
    if (view instanceof ViewGroup) {
      ViewGroup item = (ViewGroup) view;
      // the entry is stored as tag on the row's first child
      View itemView = item.getChildAt(0);
      // getView sets the AppEntry as a tag on the row view; it is read back here from the clicked
      // row's first child.
      AppEntry appInfo = (AppEntry) itemView.getTag();
      Log.i(TAG, "onItemClick, temp_list.size:" + selectedApps.size());

      if (check.isChecked() && !selectedApps.contains(appInfo)) {
        added = true;
        // An add is accepted while 56 or fewer are selected, so the selection can reach 57. Past
        // that the box is unchecked again and a notice shown.
        if (selectedApps.size() <= 56) {
          selectedApps.add(appInfo);
          listItems.remove(appInfo);
          if(!dirty) {
            dirty = true;
          }
        } else {
          Toast.makeText(getApplicationContext(),
              R.string.app_manage_max_limit, Toast.LENGTH_SHORT).show();
          check.setChecked(false);
        }
      } else if (selectedApps.contains(appInfo) && !check.isChecked()) {
        deleted = true;
        selectedApps.remove(appInfo);
        listItems.add(appInfo);
        if(!dirty) {
          dirty = true;
        }
      }
    }
    // Rebuilds the rows in section order: headers, then the selection at row 1.
    AppUtils.sortByName(listItems);
    listItems.addAll(0, headerItems);
    listItems.addAll(1, selectedApps);
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Swallows the menu key so it does nothing on this screen.
    if(KeyEvent.KEYCODE_MENU == keyCode){
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();

    Bundle bundle = new Bundle();
    // has_interaction is 1 when anything changed since the last save, else 0.
    bundle.putInt("has_interaction", dirty?1:0);
    if(dirty && selectedApps != null) {
      // selfApp is appended at the end so this screen's entry is stored again with the selection.
      if(!selectedApps.contains(selfApp)) {
        selectedApps.add(selfApp);
      }
      // Positions are renumbered from list order; [B,A] stores B at 0 and A at 1.
      for( int i = 0; i < selectedApps.size(); i ++) {
        selectedApps.get(i).position = i;
      }
      LauncherActivity.setManageAppDone(-1);
      // write a copy of the selection to the database on the database thread
      final ArrayList<AppEntry> savedApps = new ArrayList<>(selectedApps);
      DATABASE_EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          // Clears and then reinserts the whole table, so the stored order is exactly the
          // positions set above.
          appDao.clear();
          appDao.insertAll(savedApps);
          dirty = false;
          // The broadcast is sent only after the write has finished.
          Intent intent = new Intent("action.app.manage");
          intent.putExtra("done", 1);
          LocalBroadcastManager.getInstance(AppManageListActivity.this).sendBroadcast(intent);
          LogUtils.logDebug(TAG, "LocalBroadcastManager sendBroadcast action.app.manage done:" + 1);
        }
      });

      // Each later check overwrites the action key, so after both an add and a delete the event
      // reports delete. All three flags are reset.
      if (reordered) {
        bundle.putString("action", "reorder");
        reordered = false;
      }

      if (added) {
        bundle.putString("action", "add");
        added = false;
      }

      if (deleted) {
        bundle.putString("action", "delete");
        deleted = false;
      }
    }
    // Logged on every pause, whether or not anything was saved.
    AnalyticsUtils.logEvent(this, "manage_apps", bundle);

  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, rebuilding the rows from the database once any save has finished.
    new LoadAppsTask().executeOnExecutor(DATABASE_EXECUTOR);
  }

  @Override
  public DragSortListView getListView() {
    return (DragSortListView) super.getListView();
  }

  /**
   * Reads the stored selection and builds the rows off the main thread, then gives both lists to
   * the adapter on the main thread.
   */
  @SuppressLint("StaticFieldLeak")
  class LoadAppsTask extends AsyncTask<Void, Integer, ArrayList<AppEntry>> {
    private ArrayList<AppEntry> storedApps;

    @Override
    protected ArrayList<AppEntry> doInBackground(Void... voids) {
      // Runs off the main thread, and buildAppList runs here too, so neither may touch views or
      // the lists that the shown rows read.
      appDao = DataBase.getInstance(context).appInfoDao();
      storedApps = (ArrayList<AppEntry>) appDao.getAll();
      return buildAppList(storedApps);
    }

    @Override
    protected void onPostExecute(ArrayList<AppEntry> result) {
      // Both fields are replaced together on the main thread, so the adapter never pairs rows from
      // one load with a selection from another.
      selectedApps = storedApps;
      listItems = result;
      // The first load creates and attaches the adapter; later loads only refresh it.
      if(adapter == null) {
        adapter = new ManageAppListAdapter(context);
        setListAdapter(adapter);
      } else {
        adapter.notifyDataSetChanged();
      }

      handler.removeCallbacksAndMessages(null);
      if(progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }

    @Override
    protected void onPreExecute() {
      // The dialog appears only if loading is still running 200 ms later, because onPostExecute
      // cancels the pending show.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if(progressDialog != null && progressDialog.isShowing() != true && isFinishing() != true) {
            progressDialog.show();
          }
        }
      }, 200);
    }
  }

  /**
   * Draws listItems with two row types: headers (type 1) show a label, and apps (type 0) show an
   * icon, a label and a check box.
   */
  class ManageAppListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int layoutRes;

    public ManageAppListAdapter(Context context) {
      this.context = context;
      layoutRes = R.layout.item_app_add;
    }

    @Override
    public int getCount() {
      return listItems.size();
    }

    @Override
    public Object getItem(int position) {
      return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      AppEntry appInfo = listItems.get(position);
      // The entry's type doubles as the view type, so it has to be 0 or 1 to fit getViewTypeCount.
      return appInfo.type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      inflater = LayoutInflater.from(context);
      AppEntry appInfo = listItems.get(position);
      int viewType = getItemViewType(position);
      switch (viewType) {

        case 1:
          if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_app_type, null);
          }
          TextView typeName = (TextView) convertView
              .findViewById(R.id.app_name);
          if(appInfo != null) {
            typeName.setText(appInfo.label);
          }
          break;
        case 0:
          if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);
          }
          TextView appName = (TextView) convertView.findViewById(R.id.app_name);
          CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
          ImageView appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
          // Rows 1 to selectedApps.size() form the selected section. With 3 selected, rows 1 to 3
          // are checked, row 4 is the header, and rows 5 onward are unchecked.
          if(position <= selectedApps.size()) {
            checkBox.setChecked(true);
            // Selected entries of this app stay checked and cannot be unchecked.
            if(appInfo != null && appInfo.packageName.equals(context.getApplicationContext().getPackageName())) {
              checkBox.setEnabled(false);
            } else {
              checkBox.setEnabled(true);
            }
          } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
          }
          if(appInfo != null) {
            appIcon.setImageDrawable(appInfo.appIcon);
            appName.setText(appInfo.label);
          }

          // onItemClick reads this tag to find the tapped entry.
          convertView.setTag(listItems.get(position));
          break;
      }

      return convertView;
    }

  }
}
