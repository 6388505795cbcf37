/*
 * Shows up to eight contact shortcuts in a grid, with an add tile, or an empty or permission
 * prompt when there is nothing to show. loadContacts reads contacts on an RxJava io thread, from
 * the device on first entry or from the local cache in ContactInfoDao afterwards, and hands the
 * result to initContactIcons on the main thread, which fills the grid. A content observer and a
 * local broadcast receiver either reload at once or set the shared contactsChanged flag, which
 * onStart consumes. onCreateView must obtain the DAO before the first load, and onDestroyView
 * drops every pending load through the shared CompositeDisposable. Request code 200 ties the
 * permission prompt to onRequestPermissionsResult, and 201 ties the insert screen to
 * onActivityResult.
 */
package com.bravimex.easymode.home.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.easymode.data.ContactInfoDao;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.model.ContactInfo;
import com.bravimex.easymode.setting.ContactManageListActivity;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.ContactUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.PrefUtils;
import com.bravimex.easymode1.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactFragment extends Fragment {
    private String TAG = "ContactFragment";
    /**
     * Holds the contacts chosen for the grid and is set in onCreateView; loadContacts and
     * onActivityResult read and write it from io threads.
     */
    private ContactInfoDao contactCache;
    /**
     * These three views are looked up again from the root passed to each loadContacts call, and
     * the async callbacks read these fields rather than locals, so the views of the latest call
     * are the ones updated.
     */
    private View loadingView;
    private View emptyView;
    private GridLayout contactGrid;
    /**
     * Holds every in-flight load so onDestroyView can drop them; clear() rather than dispose()
     * leaves it usable when a new view is created.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by the observer and the receiver and reset in onStart after a reload; all three run on
     * the main thread.
     */
    private boolean contactsChanged = false;
    /**
     * Both messages only label the Throwable passed to onError; the error consumer in loadContacts
     * ignores it and shows the empty layout.
     */
    private String emptyMessage = "count is 0";
    private String overflowMessage = "count more than 6";

    /**
     * Its Handler is bound to the main looper, so onChange is delivered on the main thread, the
     * same thread on which onStart reads the flag.
     */
    private ContentObserver contactObserver = new ContentObserver(new
            Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            LogUtils.logVerbose(TAG, "selfChange:" + selfChange +
                    " uri:" + uri);
            // This only marks the list as stale. The reload happens in onStart, so changes made
            // while the fragment is in the background cost nothing until then.
            if (!contactsChanged) {
                contactsChanged = true;
            }
        }
    };

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logVerbose(TAG, "mLocalBroadcastReceiver onReceive action:" +
                    intent.getAction());
            // Only action "action.contact.manage" with extra done equal to 1 triggers anything; a
            // missing extra defaults to 0 and is ignored.
            if ("action.contact.manage".equals(intent.getAction())) {
                int done = intent.getIntExtra("done", 0);
                LogUtils.logVerbose(TAG, "mLocalBroadcastReceiver onReceive done:" + done);
                if (done == 1) {
                    // isVisible() is true only while the fragment is added, not hidden and its
                    // view is attached and shown, so getView() is non-null on this branch.
                    if (isVisible()) {
                        refreshContacts(getView());
                    } else {
                        // When isVisible() is false, the reload is deferred through
                        // contactsChanged and picked up in onStart.
                        contactsChanged = true;
                    }
                }
            }
        }
    };

    private View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the ContactInfo that initContactIcons stored on the slot; a slot without
            // a tag does nothing.
            if (view.getTag() != null) {
                ContactInfo contactInfo = (ContactInfo) view.getTag();
                // ContactViewActivity receives the id, name, photo URI and grid position as
                // separate extras.
                Intent intent = new Intent(getActivity(), ContactViewActivity.class);
                intent.putExtra("contactId", contactInfo.contactId);
                intent.putExtra("contactName", contactInfo.name);
                intent.putExtra("contactUri", contactInfo.photoUri);
                intent.putExtra("position", contactInfo.position);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener manageListListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // NEW_TASK together with CLEAR_TASK starts the management screen in a fresh task,
            // clearing any task that already holds it.
            Intent intent = new Intent(getActivity(), ContactManageListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * Precondition: gridContact has at least eight child slots, since up to eight getChildAt
     * results are used directly. A non-empty list of n contacts fills slots 0 to n-1, puts the add
     * tile in slot n and hides the rest; for example three contacts fill slots 0-2, the add tile
     * takes slot 3 and slots 4-7 are hidden, while eight or more fill every slot, leave out the
     * add tile and ignore contacts past the eighth. A null or empty list shows the empty layout
     * instead.
     */
    private void initContactIcons(View loadingLayout, View addNewLayout, GridLayout gridContact,
                                  List<ContactInfo> contactList) {
        LogUtils.logVerbose(TAG, "initContactIcon contactList:" + contactList);
        if (contactList != null && !contactList.isEmpty()) {
            loadingLayout.setVisibility(View.INVISIBLE);
            addNewLayout.setVisibility(View.INVISIBLE);
            gridContact.setVisibility(View.VISIBLE);
            int addLocation = 0;
            int count = contactList.size();
            while (addLocation < 8 && addLocation < count) {
                View contactView = gridContact.getChildAt(addLocation);
                ContactInfo contactInfo = contactList.get(addLocation);
                ImageView iconView = contactView.findViewById(R.id.contact_icon_iv);
                // Glide loads the photo cropped to a circle, with the default contact icon as
                // placeholder and on error; without a photo URI or an attached activity the
                // default icon is set directly.
                if (contactInfo.photoUri != null && getActivity() != null) {
                    Glide.with(getActivity()).applyDefaultRequestOptions(RequestOptions.placeholderOf(
                            R.drawable.ic_contact_80).error(R.drawable.ic_contact_80).circleCrop()).
                            load(contactInfo.photoUri).
                            into(iconView);
                } else {
                    iconView.setImageResource(R.drawable.ic_contact_80);
                }
                TextView titleView = contactView.findViewById(R.id.contact_icon_tv);
                // Names appear under icons only when AppUtils.isSmallScreen is true; otherwise the
                // label is GONE so it takes no layout space.
                if (AppUtils.isSmallScreen(getActivity())) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(contactInfo.name);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                // The tag and listener are rebound on every pass because a slot used earlier as
                // the add tile still holds an Integer tag and the manage listener, which must be
                // replaced once a contact fills it.
                contactView.setTag(contactInfo);
                contactView.setOnClickListener(contactClickListener);
                if (contactView.getVisibility() != View.VISIBLE) {
                    contactView.setVisibility(View.VISIBLE);
                }
                addLocation++;
            }
            // Runs only when fewer than eight contacts were placed, so a free slot remains for the
            // add tile.
            if (addLocation < 8) {
                View contactView = gridContact.getChildAt(addLocation);
                ImageView iconView = contactView.findViewById(R.id.contact_icon_iv);
                iconView.setImageResource(R.drawable.ic_add_svg);
                TextView titleView = contactView.findViewById(R.id.contact_icon_tv);
                if (AppUtils.isSmallScreen(getActivity())) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(R.string.contact_add);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                // The slot keeps the contact_icon_add id from here on, even if a later pass turns
                // it back into a contact slot.
                contactView.setId(R.id.contact_icon_add);
                contactView.setTag(addLocation);
                contactView.setOnClickListener(manageListListener);
                if (contactView.getVisibility() != View.VISIBLE) {
                    contactView.setVisibility(View.VISIBLE);
                }
                addLocation++;
            }
            // Slots after the add tile become INVISIBLE rather than GONE, so they keep their cells
            // and the other tiles stay in place.
            for (int addLeft = addLocation; addLeft < 8; addLeft++) {
                View contactView = gridContact.getChildAt(addLeft);
                if (contactView.getVisibility() != View.INVISIBLE) {
                    contactView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
            addNewLayout.setVisibility(View.VISIBLE);
            gridContact.setVisibility(View.INVISIBLE);
            addNewLayout.findViewById(R.id.to_add_contact).setVisibility(
                    AppUtils.isSmallScreen(getActivity()) ? View.VISIBLE : View.GONE);
            // The action offered by the empty layout depends on the device: with no device
            // contacts a tap opens the system insert screen, otherwise it opens the management
            // list. The count is read on an io thread and the listener is set on the main thread.
            disposables.add(Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) {
                    emitter.onNext(ContactUtils.getContactCount(getActivity()) <= 0);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
             subscribe(new Consumer<Boolean>() {
                 @Override
                 public void accept(Boolean empty) {
                     if (empty) {
                         addNewLayout.setOnClickListener(insertContactListener);
                     } else {
                         addNewLayout.setOnClickListener(manageListListener);
                     }
                 }
             }));
        }
    }

    private void refreshContacts(View currentView) {
        loadContacts(currentView, false);
    }

    /**
     * needInsert is true only when called from onRequestPermissionsResult; it lets an empty result
     * open the insert screen or management list at once instead of waiting for a tap.
     * refreshContacts always passes false.
     */
    private void loadContacts(View currentView, boolean needInsert) {
        loadingView = currentView.findViewById(R.id.contact_loading);
        emptyView = currentView.findViewById(R.id.contact_empty);
        contactGrid = currentView.findViewById(R.id.contact_gl);

        // Without READ_CONTACTS the grid is hidden and the empty layout becomes a permission
        // prompt.
        if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            // On first entry the cache is seeded from the device contacts when they fit the grid
            if (PrefUtils.getBoolean2(getActivity(), PrefUtils.contactFragmentFirstEnter, true)) {
                // The flag is cleared before the load starts, so seeding is attempted only once
                // even if it ends in the error path; later loads take the cache branch.
                PrefUtils.putBoolean2(getActivity(), PrefUtils.contactFragmentFirstEnter, false);
                disposables.add(Observable.create(new ObservableOnSubscribe<List<ContactInfo>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<ContactInfo>> emitter) {
                        // Three cases by device contact count: zero ends in the error path and the
                        // empty layout, one to eight are all taken from the device and stored in
                        // the cache, and more than eight fall back to the contacts already cached.
                        int contactCount = ContactUtils.getContactCount(getActivity());
                        if (contactCount <= 0) {
                            if (needInsert) {
                                // This click, like the manageListListener click below, runs inside
                                // subscribe on the io thread.
                                insertContactListener.onClick(emptyView);
                            }
                            if (!emitter.isDisposed()) {
                                emitter.onError(new Throwable(emptyMessage));
                            }
                        } else if (contactCount <= 8) {
                            List<ContactInfo> contactInfoList = ContactUtils.getAllContacts(
                                    getActivity());
                            // Removes later entries whose contactId repeats an earlier one,
                            // keeping the first; decrementing current after a removal re-checks
                            // the element that slid into that index. For ids [5, 7, 5], index 0
                            // finds the match at 2 and removes it, leaving [5, 7].
                            for (int index = 0; index < contactInfoList.size(); index++) {
                                if (contactInfoList.size() > 1) {
                                    for (int current = index+1; current < contactInfoList.size();
                                         current++) {
                                        if (contactInfoList.get(index).contactId == contactInfoList.get(
                                                current).contactId) {
                                            contactInfoList.remove(current);
                                            current--;
                                        }
                                    }
                                }
                            }
                            contactCache.insertAll(contactInfoList);
                            emitter.onNext(contactInfoList);
                        } else {
                            // Cached rows are re-resolved through ContactUtils.getContactById so
                            // names and photos come from the device; entries for which it returns
                            // null are dropped.
                            List<ContactInfo> contactInfoList = contactCache.getAll();
                            // An empty cache with more than eight device contacts ends in the
                            // error path; with needInsert the management list opens directly.
                            if (contactInfoList == null || contactInfoList.size() == 0) {
                                if (needInsert) {
                                    manageListListener.onClick(emptyView);
                                }
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Throwable(overflowMessage));
                                }
                            } else {
                                List<ContactInfo> contactCacheList = new ArrayList<>(
                                        contactInfoList.size());
                                for (ContactInfo contactInfo : contactInfoList) {
                                    ContactInfo realContact = ContactUtils.getContactById(getActivity(),
                                            contactInfo.contactId);
                                    if (realContact != null) {
                                        contactCacheList.add(realContact);
                                    }
                                }
                                emitter.onNext(contactCacheList);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                 subscribe(new Consumer<List<ContactInfo>>() {
                    @Override
                    public void accept(List<ContactInfo> contactInfoList) {
                        // An empty list can still arrive here, for instance when no cached id
                        // resolves to a device contact; with needInsert that opens the insert
                        // screen before the empty layout is shown.
                        if (contactInfoList.isEmpty()) {
                            if (needInsert) {
                                insertContactListener.onClick(emptyView);
                            }
                        }
                        initContactIcons(loadingView, emptyView, contactGrid, contactInfoList);
                    }}, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Any error, whatever its message, shows the empty layout by passing null.
                        initContactIcons(loadingView, emptyView, contactGrid, null);
                    }}));
            } else {
                disposables.add(Observable.create(new ObservableOnSubscribe<List<ContactInfo>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<ContactInfo>> emitter) {
                        // After the first entry only the cache is read, and every stored id is
                        // re-resolved against the device as in the overflow branch; an empty cache
                        // yields an empty list and so the empty layout.
                        List<ContactInfo> contactInfoList = contactCache.getAll();
                        List<ContactInfo> contactCacheList = new ArrayList<>(
                                contactInfoList.size());
                        for (ContactInfo contactInfo : contactInfoList) {
                            ContactInfo realContact = ContactUtils.getContactById(getActivity(),
                                    contactInfo.contactId);
                            if (realContact != null) {
                                contactCacheList.add(realContact);
                            }
                        }
                        emitter.onNext(contactCacheList);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                 subscribe(new Consumer<List<ContactInfo>>() {
                     @Override
                     public void accept(List<ContactInfo> contactInfoList) {
                         initContactIcons(loadingView, emptyView, contactGrid, contactInfoList);
                     }}));
            }
        } else {
            loadingView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] perms = new String[]{ Manifest.permission.READ_CONTACTS };
                    // Request code 200 is the one onRequestPermissionsResult checks before acting
                    // on the result.
                    requestPermissions(perms, 200);
                }});
            emptyView.findViewById(R.id.to_add_contact).setVisibility(
                    AppUtils.isSmallScreen(getActivity()) ? View.VISIBLE : View.GONE);
            contactGrid.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener insertContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // finishActivityOnSaveCompleted asks the contacts editor to return here once the new
            // contact is saved, so onActivityResult receives it.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            try {
                // Starting from the fragment routes the result to this fragment's onActivityResult
                // under code 201; a failure to start, such as no activity handling the intent, is
                // only logged.
                startActivityForResult(intent, 201);
            } catch (Exception e) {
                LogUtils.logException(TAG, "mContactAddListener", e);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logVerbose(TAG, "onActivityResult requestCode:" + requestCode +
                " resultCode:" + resultCode);
        // Only a successful insert that returns a contact URI is acted on; a cancel or missing
        // data leaves the grid unchanged.
        if (requestCode == 201 &&
                resultCode == Activity.RESULT_OK && data != null) {
            Uri contactUri = data.getData();
            if (contactUri != null) {
                // The new contact is resolved from its URI and added to the cache on an io thread;
                // the grid reloads on the main thread only if that lookup returned a contact.
                disposables.add(Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        ContactInfo contactInfo = ContactUtils.getContactByUri(getActivity(),
                                contactUri);
                        if (contactInfo != null) {
                            contactCache.insert(contactInfo);
                            emitter.onNext(true);
                        } else {
                            emitter.onNext(false);
                        }
                    }}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                     subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean isInsert) {
                            if (isInsert) {
                                refreshContacts(getView());
                            }
                        }}));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.contact_fragment, container, false);
        // The DAO must be set before refreshContacts, since every load path reads contactCache.
        contactCache = DataBase.getInstance(getActivity()).contactInfoDao();
        refreshContacts(currentView);
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("action.contact.manage");
        // The content observer is registered here only when READ_CONTACTS is already granted;
        // otherwise onRequestPermissionsResult registers it after a grant. The receiver is
        // registered either way.
        if (getActivity() != null) {
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {
                getActivity().getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
            }
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localReceiver,
                    localFilter);
        }
        return currentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops pending loads so their callbacks cannot touch the views of a destroyed
        // layout.
        disposables.clear();
        if (getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactObserver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.logVerbose(TAG, "onRequestPermissionsResult requestCode:" + requestCode
                + " permissions:" + Arrays.toString(permissions)
                + " grantResults:" + Arrays.toString(grantResults));
        if (requestCode == 200) {
            if (getActivity() != null) {
                // Only the first permission and first result are checked, matching the
                // single-element array requested from the empty layout.
                if (permissions.length > 0 &&
                        Manifest.permission.READ_CONTACTS.equals(permissions[0])) {
                    if (grantResults.length >0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The observer was skipped in onCreateView without the permission, so it
                        // is registered here, and the load runs with needInsert true so an empty
                        // result opens the insert or management screen at once.
                        getActivity().getContentResolver().registerContentObserver(
                                ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
                        loadContacts(getView(), true);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A reload flagged while the fragment was stopped runs once here, and the flag is reset
        // afterwards.
        if (contactsChanged) {
            refreshContacts(getView());
            contactsChanged = false;
        }
        // On API level R and later the grid reloads on every start, whether or not anything was
        // flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            refreshContacts(getView());
        }
    }
}
