/*
 * Shows the user's saved list of contacts and lets them reorder it by dragging, select and delete
 * entries, pick an existing device contact or create a new one. On first start LoadContactsTask
 * reads the saved rows on a single-thread executor and re-reads each one from the device contacts
 * provider. Every edit changes the in-memory contacts list and sets the dirty flag, and onPause
 * numbers the list and hands it to saveContacts, which rewrites the whole table on that same
 * executor. A ContentObserver on device contacts sets needsReload so that onStart can merge fresh
 * device data through loadContacts. Setup waits until READ_CONTACTS is granted, either at once in
 * onCreate or in onRequestPermissionsResult.
 */
package com.bravimex.easymode.setting;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.easymode.data.ContactInfoDao;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.model.ContactInfo;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.ContactUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode1.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mobeta.android.dslv.DragSortListView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Two modes drive the header buttons: pickMode shows the add and create buttons, and selectionMode
 * turns the manage button into delete while any row is selected; back closes selection first, then
 * pick mode, then the screen.
 */
public class ContactManageListActivity extends ListActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private final String logTag = ContactManageListActivity.class.getSimpleName();
    private Context context;
    private View emptyView;
    private ImageView addButton;
    private ImageView newButton;
    private ImageView manageButton;
    private ImageView backButton;
    private ProgressDialog progressDialog;
    /**
     * The in-memory list the adapter reads directly; its order becomes the saved order, because
     * onPause writes each index into position before saving.
     */
    private ArrayList<ContactInfo> contacts;
    private boolean pickMode;
    /**
     * Set by the contact observer for changes this app did not cause and cleared after an activity
     * result; onStart reloads only when this and dirty are both true.
     */
    private boolean needsReload;
    /**
     * Set by drag, add, delete and contact changes; cleared by saveContacts on the executor
     * thread, not on the main thread.
     */
    private boolean dirty;
    private ContactAdapter adapter;
    private ContactInfoDao contactDao;
    private ObjectAnimator showAddAnimator;
    private ObjectAnimator hideAddAnimator;
    private ObjectAnimator showNewAnimator;
    private ObjectAnimator hideNewAnimator;
    /**
     * Created only when there is no saved instance state, so a restored screen never queries the
     * database.
     */
    private LoadContactsTask loadTask;

    private boolean selectionMode = false;
    /**
     * onActivityResult treats both request codes the same way and does not check which one came
     * back.
     */
    private static final int PICK_CONTACTS_ADD = 1;
    private static final int PICK_CONTACTS_NEW = 2;

    /**
     * These four flags are read only in onDestroy to fill the analytics event.
     */
    private boolean deleted;
    private boolean added;
    private boolean reordered;
    private boolean created;

    /**
     * Main-thread handler used for the delayed progress dialog; its pending callbacks are cleared
     * once loading finishes and in onDestroy.
     */
    private Handler handler = new Handler();
    /** Runs the saves and the loads one after another, in the order they were asked for. */
    private static final Executor DATABASE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Called by the drag-sort list when a dragged row is dropped; from and to are adapter indexes.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                if (!dirty) {
                    dirty = true;
                }
                reordered = true;
                // Removing first and then inserting at to moves the row, e.g. [A,B,C] with
                // drop(0,2) becomes [B,C] and then [B,C,A]; position fields stay stale until
                // onPause renumbers them.
                ContactInfo toMove = contacts.get(from);
                contacts.remove(toMove);
                contacts.add(to, toMove);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Callbacks arrive on the main looper, so the flags are written on the same thread as the UI
     * code that reads them.
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            LogUtils.log(logTag, "selfChange:"+selfChange+" uri:"+uri);
            if(!dirty) {
                dirty = true;
            }

            // Overwritten on each change, so a later self-caused change clears a reload request
            // left by an earlier one.
            needsReload = !selfChange;
        }
    };

    /**
     * Runs once per creation, either straight from onCreate or after permission is granted, since
     * it reads contacts.
     */
    @SuppressLint("InflateParams") private void initView(Bundle savedInstanceState){
        setContentView(R.layout.activity_contact_manage);
        this.context = this;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        DragSortListView listView = getListView();
        listView.setDropListener(dropListener);
        listView.setOnItemClickListener(this);

        contacts = new ArrayList<ContactInfo>();

        adapter = new ContactAdapter();
        setListAdapter(adapter);
        backButton = (ImageView) findViewById(R.id.home_back);
        backButton.setOnClickListener(this);
        emptyView = findViewById(R.id.manage_contact_empty);
        manageButton = (ImageView) findViewById(R.id.contact_manage);
        manageButton.setOnClickListener(this);

        final View veil = findViewById(R.id.veil);
        final TextView tvAdd = (TextView) findViewById(R.id.tv_add);
        final TextView tvNew = (TextView) findViewById(R.id.tv_new);

        addButton = (ImageView) findViewById(R.id.iv_manage_add);
        // The layout's translationY is taken as the hidden offset; the show animators move from it
        // to 0 and the hide animators move back.
        final float offsetAddY = addButton.getTranslationY();
        addButton.setOnClickListener(this);
        newButton = (ImageView) findViewById(R.id.iv_manage_new);
        final float offsetNewY = newButton.getTranslationY();
        newButton.setOnClickListener(this);

        // Attached only to the add animators; the create button's animators run with the same
        // timing, so one listener handles both buttons and the veil.
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // pickMode is flipped before the animators start, so here it already holds the
                // target state: views are made visible before opening, and the labels are hidden
                // while moving either way.
                if (pickMode) {
                    addButton.setVisibility(View.VISIBLE);
                    newButton.setVisibility(View.VISIBLE);
                    veil.setVisibility(View.VISIBLE);
                }
                tvNew.setVisibility(View.GONE);
                tvAdd.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Closing hides the buttons and veil only after they have slid away; opening shows
                // the labels only after the buttons arrive.
                if (!pickMode) {
                    addButton.setVisibility(View.GONE);
                    newButton.setVisibility(View.GONE);
                    veil.setVisibility(View.GONE);
                } else {
                    tvAdd.setVisibility(View.VISIBLE);
                    tvNew.setVisibility(View.VISIBLE);
                }
            }
        };
        showAddAnimator = ObjectAnimator.ofFloat(addButton, View.TRANSLATION_Y, offsetAddY, 0);
        showAddAnimator.addListener(listener);

        hideAddAnimator = ObjectAnimator.ofFloat(addButton, View.TRANSLATION_Y, 0, offsetAddY);
        hideAddAnimator.addListener(listener);

        showNewAnimator = ObjectAnimator.ofFloat(newButton, View.TRANSLATION_Y, offsetNewY, 0);
        hideNewAnimator = ObjectAnimator.ofFloat(newButton, View.TRANSLATION_Y, 0, offsetNewY);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_manage_loading);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        DataBase db = DataBase.getInstance(this);
        contactDao = db.contactInfoDao();

        // A restored list is shown at once; the empty view is attached only now, when the contents
        // are known.
        if (savedInstanceState != null) {
            ArrayList<ContactInfo> savedContacts = savedInstanceState.getParcelableArrayList("contacts");
            if(savedContacts != null) {
                contacts.clear();
                contacts.addAll(savedContacts);
                listView.setEmptyView(emptyView);
                adapter.notifyDataSetChanged();
                updateActionButtons();
            }
        } else {
            loadTask = new LoadContactsTask(this);
            // Goes through the shared single-thread executor, so it queues behind any save that is
            // still running.
            loadTask.executeOnExecutor(DATABASE_EXECUTOR);
        }

        // The observer is registered only when the permission is held at this point.
        final int contactReadPermissionState = checkSelfPermission(Manifest.permission.READ_CONTACTS);
        if (contactReadPermissionState == PackageManager.PERMISSION_GRANTED) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
        }
    }


    /**
     * Replaces the whole stored table with a copy of the in-memory list, in list order, on the
     * database thread. The "action.contact.manage" broadcast with done=1 goes out only after both
     * writes have returned.
     */
    private void saveContacts() {
        // The copy is taken on the main thread, so later edits to contacts cannot change what this
        // save writes.
        final ArrayList<ContactInfo> savedContacts = new ArrayList<>(contacts);
        DATABASE_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // Clearing before inserting makes the table match the list exactly, including
                // deletions.
                contactDao.clear();
                contactDao.insertAll(savedContacts);
                dirty = false;
                Intent handledIntent = new Intent("action.contact.manage");
                handledIntent.putExtra("done", 1);
                LocalBroadcastManager.getInstance(ContactManageListActivity.this).sendBroadcast(handledIntent);
            }

        });
    }

    /**
     * Opens the system contact picker and then closes pick mode; a failure to start the picker is
     * only logged, and the mode still toggles.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        intent.setType("vnd.android.cursor.dir/contact");
        try {
            startActivityForResult(intent, PICK_CONTACTS_ADD);
        } catch (Exception e) {
            LogUtils.logError(logTag, "pickAddContacts", e);
        }

        toggleManageMode();
    }

    private void createContact() {
        toggleManageMode();

        final Intent createNewContactIntent = new Intent(Intent.ACTION_INSERT);
        createNewContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Asks the contacts editor to return to this screen once the new contact is saved.
        createNewContactIntent.putExtra("finishActivityOnSaveCompleted", true);
        try {
            startActivityForResult(createNewContactIntent, PICK_CONTACTS_NEW);
        } catch (Exception e) {
            LogUtils.logError(logTag, "pickNewContacts", e);
        }

    }

    /**
     * Flips pickMode, runs the matching pair of slide animations and swaps the manage icon between
     * add and cancel.
     */
    private void toggleManageMode() {
        pickMode = !pickMode;

        if (pickMode) {
            showAddAnimator.start();
            showNewAnimator.start();
        } else {
            hideAddAnimator.start();
            hideNewAnimator.start();
        }

        manageButton.setImageResource(pickMode ? R.drawable.contact_manage_pick_cancel : R.drawable.contact_manage_add);
    }

    /**
     * Rebuilds the list from the saved rows in their stored order, using fresh device data for
     * each one and keeping the saved position and id; saved contacts no longer on the device are
     * dropped.
     */
    private void loadContacts() {
        // no need to block anyone while loading; the shown list is replaced on the main thread
        final List<ContactInfo> loadedContacts = new ArrayList<>();
        new CompositeDisposable().add(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> subscriber) {
                List<ContactInfo> savedContacts = contactDao.getAll();
                List<ContactInfo> deviceContacts = ContactUtils.getAllContacts(ContactManageListActivity.this);

                // If either source returns null, nothing is emitted and the shown list stays as it
                // is.
                if (savedContacts != null && deviceContacts != null) {
                    for (ContactInfo savedContact : savedContacts) {
                        for (ContactInfo deviceContact : deviceContacts) {
                            // Matches by contactId with a nested scan, so the cost is saved count
                            // times device count; the first matching device contact wins.
                            if (deviceContact.contactId == savedContact.contactId) {
                                deviceContact.position = savedContact.position;
                                deviceContact.id = savedContact.id;
                                loadedContacts.add(deviceContact);
                                break;
                            }
                        }
                    }

                    subscriber.onNext(true);
                }
            }
        }).subscribeOn(Schedulers.from(DATABASE_EXECUTOR)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean hasData) {
                // Runs on the main thread because of observeOn, so the list is only replaced where
                // the adapter reads it.
                contacts.clear();
                contacts.addAll(loadedContacts);
                adapter.notifyDataSetChanged();
            }
        }));
    }

    /**
     * Sets the back and manage icons for the current mode; outside selection mode the manage
     * button hides once the list holds 8 or more contacts, e.g. 7 entries show it and 8 hide it.
     */
    private void updateActionButtons() {
        backButton.setImageResource(selectionMode ? R.drawable.title_selected_cancel : R.drawable.back_indicato);
        manageButton.setImageResource(selectionMode ? R.drawable.contact_manage_delete : R.drawable.contact_manage_add);

        final int size = adapter.getCount();
        if (selectionMode) {
            manageButton.setVisibility(View.VISIBLE);
        } else {
            manageButton.setVisibility(size >= 8 ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or editor has resultCode other than RESULT_OK and is ignored.
        if (resultCode == RESULT_OK && data != null) {
            needsReload = false;
            Uri result = data.getData();
            if (result != null && !result.toString().isEmpty()) {
                boolean isExisting = false;
                ContactInfo newContact = ContactUtils.getContactByUri(context, result);

                if (newContact != null) {
                    DataBase db = DataBase.getInstance(context);
                    ContactInfoDao dao = db.contactInfoDao();
                    // The duplicate check queries the database on the main thread, not the
                    // in-memory list, so an entry added since the last save is not seen here.
                    if (dao.findByContactId(newContact.contactId)!=null) {
                        isExisting = true;
                    }

                    if(isExisting) {
                        Toast.makeText(getApplicationContext(),R.string.common_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!dirty) {
                        dirty = true;
                    }

                    // Appends at the end: with 3 contacts the new one gets position 3.
                    newContact.position = contacts.size();
                    contacts.add(newContact);

                    adapter.notifyDataSetChanged();

                    updateActionButtons();
                    // Saved at once instead of waiting for onPause, so the database holds the new
                    // entry before the duplicate check runs again.
                    saveContacts();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            selectionMode = false;

            if (adapter != null) {
                adapter.selectedIds.clear();
                adapter.notifyDataSetChanged();
                updateActionButtons();
            }
        } else if (pickMode) {
            toggleManageMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The back button in the header cancels selection before it falls through to
        // onBackPressed.
        switch (v.getId()) {
        case R.id.home_back:
            if (selectionMode) {
                selectionMode = false;
                adapter.selectedIds.clear();
                updateActionButtons();
                adapter.notifyDataSetChanged();
            } else {
                onBackPressed();
            }
            break;
        case R.id.iv_manage_add:
            pickContact();
            // Flags are set after the request is started, so they count a tap even if the picker
            // fails to open.
            added = true;
            break;
        case R.id.iv_manage_new:
            createContact();
            created = true;
            break;
        case R.id.contact_manage:
            if (selectionMode) {
                if (!dirty) {
                    dirty = true;
                }
                // Removes every entry whose contactId is selected, so duplicates of the same
                // contact all go; the database is updated later by onPause.
                for (long contactId : adapter.selectedIds) {
                    Iterator<ContactInfo> iter = contacts.iterator();
                    while (iter.hasNext()) {
                        final ContactInfo contact = iter.next();
                        if (contact.contactId == contactId) {
                            iter.remove();
                        }
                    }
                }

                selectionMode = false;
                adapter.selectedIds.clear();
                adapter.notifyDataSetChanged();

                updateActionButtons();

                deleted = true;
            } else {
                toggleManageMode();
            }
            break;
        }
    }

    /**
     * Request code 100 must match the check in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int contactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
        if (contactPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 100);
        } else {
            initView(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        handler.removeCallbacksAndMessages(null);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Bundle extras = new Bundle();
        // has_interaction is 1 if any of the four edits happened during this screen's life.
        extras.putInt("has_interaction", deleted||reordered||added||created ? 1 : 0);
        // Each later check overwrites action, so one value is reported, with priority delete,
        // create, add, reorder; e.g. reordered and deleted together report "delete".
        if(reordered) {
            extras.putString("action", "reorder");
        }
        if(added) {
            extras.putString("action", "add");
        }
        if(created) {
            extras.putString("action", "create");
        }
        if(deleted) {
            extras.putString("action", "delete");
        }
        AnalyticsUtils.logEvent(this, "manage_contacts", extras);

        getContentResolver().unregisterContentObserver(contactObserver);

        super.onDestroy();
    }

    /**
     * The layout's list view must be a DragSortListView, or this cast fails on first use.
     */
    @Override
    public DragSortListView getListView() {
        return (DragSortListView) super.getListView();
    }

    /**
     * Toggles one contact in the selection; the tapped row's first child is expected to be the
     * view that getView tagged with its ContactInfo.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            if(view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                View child = viewGroup.getChildAt(0);
                final ContactInfo contact = (ContactInfo) child.getTag();
                long contactId = contact.contactId;
                if(adapter.selectedIds == null) {
                    adapter.selectedIds = new HashSet<Long>();
                } else {
                    // Selection is keyed by contactId, so rows sharing an id are selected and
                    // cleared together.
                    if (adapter.selectedIds.contains(contactId)) {
                        adapter.selectedIds.remove(contactId);
                    } else {
                        adapter.selectedIds.add(contactId);
                    }
                }
                // Selection mode follows the set: removing the last selected id leaves it.
                selectionMode = !adapter.selectedIds.isEmpty();
                updateActionButtons();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Positions are renumbered 0..n-1 in list order before saving, e.g. after [B,C,A] from a
        // drag, B=0, C=1, A=2.
        if (dirty && contacts != null) {
            for (int i = 0; i<contacts.size(); i++) {
                contacts.get(i).position = i;
            }
            saveContacts();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // Only an explicit denial in the first result closes the screen; any other outcome
            // goes on to build the view.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                initView(null);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Read back in initView, which then skips loading from the database.
        outState.putParcelableArrayList("contacts", contacts);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads only when something changed and the observer saw a change this app did not
        // cause.
        if (dirty && needsReload) {
            loadContacts();
        }
    }

    /**
     * Initial loader: holds the activity weakly so the task does not keep a destroyed screen
     * alive.
     */
    static class LoadContactsTask extends AsyncTask<Void, Integer, List<ContactInfo>> {
        private WeakReference<ContactManageListActivity> activityRef;

        LoadContactsTask(ContactManageListActivity activity) {
            super();
            activityRef = new WeakReference<ContactManageListActivity>(activity);
        }

        @Override
        protected List<ContactInfo> doInBackground(Void... params) {
            ContactManageListActivity activity = activityRef.get();
            ArrayList<ContactInfo> contactInfos = new ArrayList<>();
            if (activity != null) {

                List<ContactInfo> savedContacts = activity.contactDao.getAll();
                // Drops later rows with the same contactId and keeps the first; j-- rechecks the
                // index that shifted down, e.g. ids [5,7,5,5] become [5,7].
                for (int i=0;i<savedContacts.size();i++) {
                    if (savedContacts.size()>1) {
                        for (int j=(i+1);j<savedContacts.size();j++) {
                            if (savedContacts.get(i).contactId==savedContacts.get(j).contactId) {
                                savedContacts.remove(j--);
                            }
                        }
                    }
                }

                // Each remaining saved contact is re-read from the provider by id, in stored
                // order; ones missing or returned with contactId -1 are left out.
                for (ContactInfo savedContact : savedContacts) {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, savedContact.contactId);
                    ContactInfo deviceContact = ContactUtils.getContactByUri(activity, contactUri);
                    if (deviceContact != null && deviceContact.contactId != -1) {
                        contactInfos.add(deviceContact);
                    }
                }
            }

            return contactInfos;
        }

        @Override
        protected void onPostExecute(List<ContactInfo> result) {
            ContactManageListActivity activity = activityRef.get();
            // Results are dropped if the screen is finishing or already destroyed.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.contacts.clear();
                activity.contacts.addAll(result);
                if(activity.adapter != null) {
                    activity.getListView().setEmptyView(activity.emptyView);
                    activity.adapter.notifyDataSetChanged();
                    activity.updateActionButtons();
                }
                // Cancels the pending delayed dialog, so a load under 200 ms never shows it.
                activity.handler.removeCallbacksAndMessages(null);
                if(activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is posted with a 200 ms delay rather than shown at once, so quick loads
            // show no spinner; onPostExecute removes it or dismisses it.
            final ContactManageListActivity activity = activityRef.get();
            if (activity != null) {
                // if loading takes more than 200ms, show the progress dialog
                activity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.progressDialog != null && !activity.progressDialog.isShowing() && !activity.isFinishing()) {
                            activity.progressDialog.show();
                        }
                    }
                }, 200);
            }
        }

    }

    /**
     * Inner adapter with no list of its own: it reads the activity's contacts, so the activity
     * must call notifyDataSetChanged after every change to it.
     */
    class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private int layoutRes = R.layout.item_contact_add;

        HashSet<Long> selectedIds;
        ContactAdapter() {
            selectedIds = new HashSet<>();
        }
        @Override public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when rows are dragged.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }

            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, null);
            }

            ImageView contactIcon = (ImageView) convertView.findViewById(R.id.contact_icon);
            TextView contactName = (TextView) convertView.findViewById(R.id.contact_name);
            ContactInfo contact = contacts.get(position);

            contactName.setText(contact.name);
            // A selected row shows the selection icon in place of the photo; otherwise Glide loads
            // the photo with a circular crop and a placeholder, or the default icon is shown.
            if(selectedIds.contains(contact.contactId)) {
                contactIcon.setImageResource(R.drawable.contact_manage_selected);
            } else if (contact.photoUri != null) {
                Glide.with(context).applyDefaultRequestOptions(RequestOptions.placeholderOf(R.drawable.ic_contact_52)
                        .error(R.drawable.ic_contact_52).circleCrop()).load(contact.photoUri).into(contactIcon);
            } else {
                contactIcon.setImageResource(R.drawable.ic_contact_52);
            }

            // The tag is how onItemClick finds the contact behind a tapped row.
            convertView.setTag(contact);

            return convertView;
        }
    }
}
