/*
 * Shows one contact's detail screen and lets the user message, call or edit that contact. onResume
 * starts LoadContactTask, which refills three parallel lists of numbers, type codes and data row
 * ids off the main thread and then sets dataLoaded, which message and call taps wait on. Those
 * taps go through dispatchAction, which uses the only number, the stored default number, or a
 * chooser dialog whose "always" button marks the picked row super primary. Permission requests
 * park the pending action in fields and set permissionRequested so the resume that follows the
 * system dialog skips the reload; onDestroy reports which buttons were tapped.
 */
package com.bravimex.easymode.home.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.easymode.model.ContactInfo;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.ContactUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode1.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ContactViewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Row id from the intent, -1 when absent; every contact lookup and the edit URI are built from
     * it.
     */
    private long contactId;
    private String photoUri;
    private String contactName;
    private LinearLayout detailLayout;
    private TextView nameView;
    private ImageView iconView, messageIcon, callIcon;
    private LinearLayout dialButton;
    private LinearLayout messageButton;
    private LinearLayout backButton;
    private LinearLayout editButton;

    /**
     * Set by the matching button taps and read only in onDestroy for the analytics event.
     */
    private boolean smsClicked, editClicked, callClicked;
    private Dialog phoneDialog;
    /**
     * Screen slot from the intent; values 0 to 5 pick the entrance animation for the detail
     * layout.
     */
    private int position;

    /**
     * Parallel lists: index i in each describes the same Phone row, in cursor order. They are
     * filled on the load task's thread and read on the main thread only after dataLoaded is set.
     */
    private List<String> phoneNumbers = new ArrayList<String>();
    private List<Integer> phoneTypes = new ArrayList<Integer>();
    private List<Integer> phoneDataIds = new ArrayList<Integer>();

    /**
     * Marks one Data row as both primary and super primary through the content resolver, which
     * makes that number the contact's default.
     */
    public class SetSuperPrimaryThread extends Thread {
        private long dataId;

        public SetSuperPrimaryThread(long id) {
            this.dataId = id;
        }

        public void run() {
            ContentValues contentValues = new ContentValues(2);
            contentValues.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            contentValues.put(ContactsContract.Data.IS_PRIMARY, 1);
            ContentResolver contentResolver = getContentResolver();
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
            contentResolver.update(uri, contentValues, null, null);
        }
    }

    public class PhoneNumberAdapter extends BaseAdapter {
        /**
         * Copy of phoneNumbers taken at construction; type labels are still read from the live
         * phoneTypes list by index.
         */
        private List<String> numbers = new ArrayList<String>();
        /**
         * Holds at most one true entry after selectPosition, the row whose radio button shows
         * checked.
         */
        private SparseBooleanArray checkedPositions = new SparseBooleanArray();
        private LayoutInflater inflater = LayoutInflater.from(ContactViewActivity.this);

        public PhoneNumberAdapter() {
            numbers.addAll(phoneNumbers);
        }

        public SparseBooleanArray getCheckedPositions() {
            return checkedPositions;
        }

        /**
         * Single choice: marks the given index and removes every other index up to the list size,
         * then redraws. An index outside 0..size-1 leaves nothing checked; with three numbers,
         * selecting 1 leaves only {1=true}.
         */
        public void selectPosition(int position) {
            for (int i = 0; i < numbers.size(); i++) {
                if (i == position) {
                    checkedPositions.append(i, true);
                } else {
                    checkedPositions.delete(i);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int i) {
            return numbers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Reuses the holder stored in a recycled row's tag, so findViewById runs only for
            // newly inflated rows.
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.phone_list_item, null);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radiobutton_phone);
                holder.phoneNumberView = (TextView) convertView.findViewById(R.id.phone_num);
                holder.phoneTypeView = (TextView) convertView.findViewById(R.id.phone_type);
            }
            holder.phoneNumberView.setText(numbers.get(i));
            // phoneTypes is read live, so a row index with no type entry is logged and the type
            // label is left as it was on that view.
            try {
                holder.phoneTypeView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        getResources(), phoneTypes.get(i), null));
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logException("ContactViewActivity", "getView position:" + i, e);
            }
            // Checked state comes from checkedPositions every time, so a recycled radio button
            // never keeps another row's state.
            holder.radioButton.setChecked(checkedPositions.get(i, false));
            convertView.setTag(holder);
            return convertView;
        }

        public class ViewHolder {
            public RadioButton radioButton;
            public TextView phoneNumberView;
            public TextView phoneTypeView;
        }
    }

    /**
     * Index into the parallel lists picked in the chooser; -1 means nothing picked yet.
     */
    private int selectedIndex = -1;
    /**
     * pendingIsCall, pendingDataId and pendingNumber hold the chooser's action while a
     * WRITE_CONTACTS request is shown; pendingNumber also holds the number waiting on CALL_PHONE.
     */
    private boolean pendingIsCall;
    private long pendingDataId;
    private String pendingNumber;
    /**
     * Number of a row flagged both primary and super primary; when set, dispatchAction skips the
     * chooser.
     */
    private String primaryNumber;

    /**
     * True from a permission request until the next onResume, which then skips reloading so the
     * lists, selectedIndex and pending fields stay aligned for the result handler.
     */
    private boolean permissionRequested = false;

    private void loadContactData() {
        // Cleared here on the main thread, so taps wait until the refilled lists are complete.
        dataLoaded = false;
        loadTask = new LoadContactTask();
        loadTask.execute();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras give -1 for the id and 0 for the position; name and photo start from the
        // intent and are replaced by the query.
        contactId = intent.getLongExtra("contactId", -1);
        photoUri = intent.getStringExtra("contactUri");
        contactName = intent.getStringExtra("contactName");
        position = intent.getIntExtra("position", 0);
        LogUtils.logDebug("ContactViewActivity", "mId:" + contactId + " mPhotoUri:" + photoUri +
                " mName:" + contactName + " mPosition:" + position);
    }

    private void queryPhoneNumbers() {
        LogUtils.logDebug("ContactViewActivity", "mId = " + contactId);

        // Brief pause before reading the contact
        try{
            // Runs on the load task's thread; an interrupt from cancel(true) in onDestroy is
            // printed and the query still goes ahead.
            Thread.sleep(500);
        }catch(InterruptedException e) {
            e.printStackTrace();
        }
        // A null result clears name and photo, which onPostExecute treats as a missing contact and
        // finishes.
        ContactInfo contact = ContactUtils.getContactById(this, contactId);
        if (contact != null) {
            photoUri = contact.photoUri;
            contactName = contact.name;
            Uri uri = Phone.CONTENT_URI;
            String[] columns = {Phone.NUMBER,           //Key_0      phone number
                    Phone.TYPE,             //Key_1      phone type
                    Phone._ID,              //Key_2      data row id
                    ContactsContract.Data.IS_PRIMARY,
                    ContactsContract.Data.IS_SUPER_PRIMARY};

            ContentResolver cr = getContentResolver();
            // Selects every phone row of this contact by its numeric id; the projection order
            // fixes the column indices 0 to 4 read below.
            Cursor phones = cr.query(uri, columns, Phone.CONTACT_ID + "=" + contactId, null, null);
            if (phones != null) {
                if (phones.moveToFirst()) {
                    // Walks every row from the first, appending to all three lists together so
                    // their indices stay matched.
                    for (; ; ) {
                        String number = phones.getString(0);
                        int type = phones.getInt(1);
                        int id = phones.getInt(2);
                        int isPrimary = phones.getInt(3);
                        int isSuperPrimary = phones.getInt(4);
                        LogUtils.logDebug("ContactViewActivity", type + " : number=" + number
                                + " data:" + id + " is_primary:" + isPrimary + " is_super_primary:" + isSuperPrimary);
                        phoneNumbers.add(number);
                        phoneTypes.add(type);
                        phoneDataIds.add(id);
                        // Only a row with both flags set counts as the default; if several match,
                        // the last one read wins.
                        if (isPrimary == 1 && isSuperPrimary == 1) {
                            primaryNumber = number;
                        }
                        if (phones.moveToNext()) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            }
            if (phones != null) {
                phones.close();
            }
        } else {
            photoUri = null;
            contactName = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadContactTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... values) {
            // Lists are emptied before each query, so a reload on every resume replaces rather
            // than appends.
            phoneNumbers.clear();
            phoneTypes.clear();
            phoneDataIds.clear();
            primaryNumber = null;
            queryPhoneNumbers();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both null is how a failed lookup shows up, though a found contact with no name and
            // no photo also ends the screen here; dataLoaded and updateHeader still run
            // afterwards.
            if (contactName == null && photoUri == null) {
                finish();
            }
            dataLoaded = true;
            updateHeader();
        }
    }

    /**
     * Written in loadContactData and onPostExecute and read by message and call taps, which return
     * early while it is false.
     */
    private volatile boolean dataLoaded;

    /**
     * Kept so onDestroy can cancel a load still in flight.
     */
    private LoadContactTask loadTask;

    private void openContactEditor() {
        // Edit URI built from the contact id; a missing editor or other launch failure is only
        // logged.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.logException("ContactViewActivity", "gotoContactEdit", e);
        }
    }

    private void initViews() {
        detailLayout = (LinearLayout) findViewById(R.id.detail);
        Animation anim = null;
        // Positions 0 to 5 map in order to enter1 through enter6; any other position leaves anim
        // null.
        if (position == 0) {
            anim = AnimationUtils.loadAnimation(this, R.anim.enter1);
        } else if (position == 1) {
            anim = AnimationUtils.loadAnimation(this, R.anim.enter2);
        } else if (position == 2) {
            anim = AnimationUtils.loadAnimation(this, R.anim.enter3);
        } else if (position == 3) {
            anim = AnimationUtils.loadAnimation(this, R.anim.enter4);
        } else if (position == 4) {
            anim = AnimationUtils.loadAnimation(this, R.anim.enter5);
        } else if (position == 5) {
            anim = AnimationUtils.loadAnimation(this, R.anim.enter6);
        }
        detailLayout.startAnimation(anim);
        nameView = (TextView) findViewById(R.id.contact_name_big);
        iconView = (ImageView) findViewById(R.id.contact_icon_big);
        Animation animb = AnimationUtils.loadAnimation(this,
                R.anim.enterimage);
        iconView.startAnimation(animb);
        // One Animation instance is shared by the back and edit buttons, so they run in step.
        Animation animback = AnimationUtils.loadAnimation(this,
                R.anim.enterbutton);
        backButton = (LinearLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        backButton.startAnimation(animback);
        editButton = (LinearLayout) findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        editButton.startAnimation(animback);
        messageButton = (LinearLayout) findViewById(R.id.view_message);
        Animation animmessage = AnimationUtils
                .loadAnimation(this, R.anim.entermessage);
        messageButton.startAnimation(animmessage);
        messageButton.setOnClickListener(this);
        dialButton = (LinearLayout) findViewById(R.id.view_dial);
        Animation animcall = AnimationUtils.loadAnimation(this, R.anim.entercall);
        dialButton.startAnimation(animcall);
        dialButton.setOnClickListener(this);

        messageIcon = (ImageView) findViewById(R.id.message_icon);
        Bitmap messageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_message);
        messageIcon.setImageBitmap(circleCrop(messageBitmap));
        callIcon = (ImageView) findViewById(R.id.call_icon);
        Bitmap callBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_call);
        callIcon.setImageBitmap(circleCrop(callBitmap));

    }

    /**
     * Returns a square of the shorter side with a filled weather_blue disk, and the icon drawn
     * from the top-left corner over it. For a 96x120 bitmap the canvas is 96x96, the disk has
     * centre (48,48) and radius 48, and the bottom 24 pixel rows of the icon fall outside the
     * canvas. Integer division rounds odd sizes down.
     */
    private Bitmap circleCrop(Bitmap bmp){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int size = bmp.getWidth() < bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();
        Bitmap canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        paint.setColor(getResources().getColor(R.color.weather_blue, null));
        canvas.drawCircle(size/2, size/2, size/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return canvasBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_view_activity);

        readIntentExtras();
        initViews();
        // Shows the intent's name and photo at once; the load started in onResume calls
        // updateHeader again with queried values.
        updateHeader();
    }

    /**
     * Expects at least one number, which onClick checks. With several, a stored default is used
     * directly and no default opens the chooser; a single number is used whether or not it is the
     * default.
     */
    private void dispatchAction(boolean isCall) {
        if (phoneNumbers.size() > 1) {
            if (primaryNumber == null || primaryNumber.length() <= 0) {
                showPhoneChooser(isCall);
                return;
            }
            performAction(isCall, primaryNumber);
        } else {
            performAction(isCall, phoneNumbers.get(0));
        }
    }

    private void performAction(boolean isCall, String number) {
        LogUtils.logDebug("ContactViewActivity", "isCall = " + isCall + " : number" + number);
        if (isCall) {
            callNumber(number);
        } else {
            sendSms(number);
        }
    }

    /**
     * smsto: opens a messaging app addressed to the number; if none handles it, the exception is
     * only printed.
     */
    private void sendSms(String number) {
        try {
            Uri uri = Uri.parse("smsto:" + number);
            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    private void callNumber(String number) {
        LogUtils.logDebug("ContactViewActivity", "checkSelfPermission(Manifest.permission.CALL_PHONE) = "+String.valueOf(checkSelfPermission(Manifest.permission.CALL_PHONE)));
        // Without CALL_PHONE the number is parked in pendingNumber and onRequestPermissionsResult
        // calls this method again on a grant.
        if(checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pendingNumber = number;
            permissionRequested = true;
            LogUtils.logDebug("ContactViewActivity", "CALL_PHONE");
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE);
            return;
        }
        Uri uri = Uri.parse("tel:" + number);
        // ACTION_CALL dials straight away, which is why CALL_PHONE is needed above.
        startActivity(new Intent(Intent.ACTION_CALL, uri));
    }


    /**
     * Called from onCreate with intent values and from onPostExecute with queried ones; the name
     * is set only when non-null, and a null photo falls back to the default contact icon.
     */
    private void updateHeader() {
        if (nameView != null && contactName != null) {
            nameView.setText(contactName);
        }
        LogUtils.logVerbose("ContactViewActivity", "setInfo mIconImage:" + iconView + " mPhotoUri:" + photoUri);
        if (iconView != null) {
            if (photoUri != null) {
                // Glide shows the default icon while loading and on failure, and crops the photo
                // to a circle.
                Glide
                        .with(this)
                        .applyDefaultRequestOptions(RequestOptions
                                .placeholderOf(R.drawable.ic_contact_big)
                                .error(R.drawable.ic_contact_big)
                                .circleCrop()
                        )
                        .load(photoUri)
                        .into(iconView);
            } else {
                iconView.setImageResource(R.drawable.ic_contact_big);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.back) {
            finish();
        } else if (viewId == R.id.edit) {
            // Edit works without loaded data since it needs only contactId.
            editClicked = true;
            openContactEditor();
        } else if (viewId == R.id.view_message) {
            smsClicked = true;
            // A tap before the load finishes is dropped, not queued, though it still counts for
            // analytics.
            if (!dataLoaded) {
                return;
            }
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                dispatchAction(false);
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.no_number),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else if (viewId == R.id.view_dial) {
            callClicked = true;
            if (!dataLoaded) {
                return;
            }
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                dispatchAction(true);
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.no_number),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Request codes tell the two permission flows apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CALL_PHONE = 100;
    private static final int REQUEST_CODE_WRITE_CONTACTS = 101;

    /**
     * A CALL_PHONE grant retries the stored number. A WRITE_CONTACTS grant performs the chosen
     * action and saves the default. pendingNumber is cleared either way, even on denial; the
     * WRITE_CONTACTS branch clears it before the action, whose own CALL_PHONE request keeps it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.logDebug("ContactViewActivity", "onRequestPermissionsResult "+requestCode);
        if (requestCode == REQUEST_CODE_CALL_PHONE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callNumber(pendingNumber);
            }
            pendingNumber = "";
        } else if (requestCode == REQUEST_CODE_WRITE_CONTACTS) {
            String number = pendingNumber;
            pendingNumber = "";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performAction(pendingIsCall, number);
                // Relies on selectedIndex and the lists staying as they were when the dialog
                // opened, which the skipped reload in onResume keeps true.
                setSuperPrimary(pendingDataId);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setSuperPrimary(long dataId) {
        // A data id of -1 is rejected before anything is written.
        if (dataId == -1) {
            LogUtils.logDebug("ContactViewActivity", "Invalid arguments for setSuperPrimary request");
            return;
        }
        // Updates primaryNumber in memory from selectedIndex, so the next tap skips the chooser
        // without waiting for a reload.
        primaryNumber = phoneNumbers.get(selectedIndex);
        // run() is invoked directly, so the content update happens on the calling thread, here the
        // main thread.
        new SetSuperPrimaryThread(dataId).run();
    }

    private void showPhoneChooser(final boolean isCall) {
        // Clears any earlier pick so both buttons report no selection until a row is tapped.
        selectedIndex = -1;
        LayoutInflater factory = getLayoutInflater();
        final View phoneListDialogView = factory.inflate(R.layout.phone_list, (ViewGroup)findViewById(R.id.phone_dialog));
        ListView listView = (ListView) phoneListDialogView.findViewById(R.id.phone_list);
        final PhoneNumberAdapter adapter = new PhoneNumberAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SparseBooleanArray checked = adapter.getCheckedPositions();
                // Tapping the already checked row does nothing; any other row becomes the only
                // checked one and the pick.
                if (!checked.get(i, false)) {
                    adapter.selectPosition(i);
                    selectedIndex = i;
                }
            }

        });
        phoneDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.choosenumber))
                .setView(phoneListDialogView)
                .setNegativeButton(getResources().getString(R.string.justonce), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no pick a toast is shown and the dialog closes without any action.
                        if (selectedIndex == -1) {
                            Toast.makeText(ContactViewActivity.this, getResources().getString(R.string.noselect), Toast.LENGTH_LONG).show();
                        } else {
                            // Just once: acts on the picked number without saving it as the
                            // default.
                            performAction(isCall, phoneNumbers.get(selectedIndex));
                        }
                    }

                })
                .setPositiveButton(getResources().getString(R.string.always), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (selectedIndex == -1) {
                            Toast.makeText(ContactViewActivity.this, getResources().getString(R.string.noselect), Toast.LENGTH_LONG).show();
                        } else {
                            LogUtils.logDebug("ContactViewActivity", "checkSelfPermission(Manifest.permission.WRITE_CONTACTS) "+String.valueOf(checkSelfPermission(Manifest.permission.WRITE_CONTACTS)));
                            // Without WRITE_CONTACTS the action and row id are parked in pending
                            // fields for onRequestPermissionsResult; the request returns at once,
                            // so they are set before the result arrives.
                            if(checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                permissionRequested = true;
                                LogUtils.logDebug("ContactViewActivity", "WRITE_CONTACTS not");
                                requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE_WRITE_CONTACTS);
                                pendingDataId = phoneDataIds.get(selectedIndex);
                                pendingIsCall = isCall;
                                pendingNumber = phoneNumbers.get(selectedIndex);
                            } else {
                                // Permission already held: act first, then save the picked row as
                                // the default.
                                performAction(isCall, phoneNumbers.get(selectedIndex));
                                setSuperPrimary(phoneDataIds.get(selectedIndex));
                            }
                        }
                    }

                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) can interrupt the sleep in queryPhoneNumbers.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        // Dismissing an open chooser keeps its window from outliving the activity.
        if (phoneDialog != null && phoneDialog.isShowing()) {
            phoneDialog.dismiss();
        }
        Bundle args = new Bundle();
        args.putInt("has_interaction", (smsClicked || editClicked || callClicked) ? 1 : 0);
        // The action key is overwritten in order, so edit outranks call and call outranks sms;
        // tapping message and call gives action=call.
        if (smsClicked) {
            args.putString("action", "sms");
        }
        if (callClicked) {
            args.putString("action", "call");
        }
        if (editClicked) {
            args.putString("action", "edit");
        }
        AnalyticsUtils.logEvent(this, "open_contact", args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in the contact editor show on return, except
        // right after a permission dialog.
        if(!permissionRequested)
            loadContactData();
        // Reset so only the one resume after a request is skipped.
        permissionRequested = false;
    }
}
