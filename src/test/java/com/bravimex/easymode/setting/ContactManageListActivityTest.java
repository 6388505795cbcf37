/*
 * Robolectric tests for the contacts list editor, which loads stored contact ids from the
 * database, shows names from the contacts provider and writes its edits back on pause. setUp
 * inserts three provider contacts, whose ids the tests store in chosen orders. It also registers a
 * local receiver that records the done extra of every action.contact.manage broadcast, which the
 * tests poll to know a save has finished. start grants READ_CONTACTS before building, so no
 * permission request interrupts, and then waits until the list shows the expected number of rows.
 */
package com.bravimex.easymode.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.data.ContactInfoDao;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.model.ContactInfo;
import com.bravimex.easymode1.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ContactManageListActivityTest extends AppTestCase {
    /**
     * Holds the done extra of each broadcast received, or 0 when the extra is absent; the receiver
     * fills it and waitFor conditions read it.
     */
    private final List<Integer> broadcasts = new ArrayList<>();
    private long ann;
    private long bob;
    private long cid;

    @Before
    public void setUp() throws Exception {
        ann = TestSupport.insertContact(context, "Ann");
        bob = TestSupport.insertContact(context, "Bob");
        cid = TestSupport.insertContact(context, "Cid");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getIntExtra("done", 0));
            }
        }, new IntentFilter("action.contact.manage"));
    }

    private ContactInfoDao dao() {
        return DataBase.getInstance(context).contactInfoDao();
    }

    private void store(long... ids) {
        List<ContactInfo> rows = new ArrayList<>();
        for (long id : ids) {
            ContactInfo row = new ContactInfo();
            // Positions follow argument order, so store(bob, 999L, ann) saves Bob at 0, id 999 at
            // 1 and Ann at 2.
            row.position = rows.size();
            row.contactId = id;
            rows.add(row);
        }
        dao().insertAll(rows);
    }

    private ActivityController<ContactManageListActivity> start(int rows) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactManageListActivity> controller =
                Robolectric.buildActivity(ContactManageListActivity.class).setup();
        // Rows appear only after loading, so reaching the expected count is the sign that the list
        // is ready.
        TestSupport.waitFor(() -> controller.get().getListView().getCount() == rows);
        return controller;
    }

    private static String name(ListView list, int row) {
        return ((ContactInfo) list.getAdapter().getItem(row)).name;
    }

    private List<Long> storedIds() {
        List<Long> ids = new ArrayList<>();
        for (ContactInfo row : dao().getAll()) {
            ids.add(row.contactId);
        }
        return ids;
    }

    @Test
    public void deniedContactsPermissionFinishes() {
        // No permission is granted here, so the activity asks for READ_CONTACTS with request code
        // 100, and a denial must finish it.
        ContactManageListActivity activity =
                Robolectric.buildActivity(ContactManageListActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        assertEquals(100, request.requestCode);
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedContactsLoadAndAPickedContactIsAddedUnlessStored() throws Exception {
        // Id 999 matches no provider contact, so only Bob and Ann load, in stored order, giving
        // the 2 rows that start waits for.
        store(bob, 999L, ann);
        ContactManageListActivity activity = start(2).get();
        ListView list = activity.getListView();
        assertEquals("Bob", name(list, 0));
        assertEquals("Ann", name(list, 1));

        // The manage button is clicked before each of the add and new buttons. Add starts a
        // contact pick and new starts contact creation, both as requests for a result.
        activity.findViewById(R.id.contact_manage).performClick();
        activity.findViewById(R.id.iv_manage_add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        activity.findViewById(R.id.contact_manage).performClick();
        activity.findViewById(R.id.iv_manage_new).performClick();
        assertEquals(Intent.ACTION_INSERT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Answering the pick request with Cid's contact uri appends Cid as row 2 at once; the save
        // then stores Cid's id and sends done = 1.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cid)));
        assertEquals("Cid", name(list, 2));
        TestSupport.waitFor(() -> storedIds().contains(cid) && broadcasts.contains(1));

        // Picking Ann a second time is refused with a toast because she is already listed, so the
        // count stays 3.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
        assertEquals("This contact is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCount());
    }

    @Test
    public void rowsAreReorderedAndDeletedThenSavedOnPauseWithTheBroadcast() throws Exception {
        store(ann, bob, cid);
        ActivityController<ContactManageListActivity> controller = start(3);
        ContactManageListActivity activity = controller.get();
        ListView list = activity.getListView();

        // Moving row 0 to 2 turns Ann, Bob, Cid into Bob, Cid, Ann.
        activity.getListView().moveItem(0, 2);
        assertEquals("Bob", name(list, 0));
        assertEquals("Ann", name(list, 2));
        TestSupport.waitFor(() -> true);
        // Row 1 is now Cid; tapping it and then the manage button leaves 2 rows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.findViewById(R.id.contact_manage).performClick();
        assertEquals(2, list.getCount());

        // Nothing is stored until pause; the broadcast with done = 1 marks the save, after which
        // the table holds Bob then Ann.
        controller.pause();
        TestSupport.waitFor(() -> broadcasts.contains(1));
        List<Long> expected = new ArrayList<>();
        expected.add(bob);
        expected.add(ann);
        assertEquals(expected, storedIds());
    }

    @Test
    public void aContactDeletedOutsideLeavesTheListOnReturnThroughTheMainThread() throws Exception {
        store(ann, bob, cid);
        ActivityController<ContactManageListActivity> controller = start(3);
        ListView list = controller.get().getListView();
        // Bob is deleted from the provider while the screen is stopped, so the list can only
        // reflect it once restarted.
        controller.pause().stop();
        context.getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(bob)});
        TestSupport.waitFor(() -> true);

        controller.restart();
        // Half a second after restart the adapter still reports 3 rows; the later wait then finds
        // Bob gone, with Ann and Cid kept in order.
        Thread.sleep(500);
        // ListView requires the rows to change only on the main thread, with a notification.
        assertEquals(3, list.getAdapter().getCount());
        TestSupport.waitFor(() -> list.getCount() == 2);
        assertEquals("Ann", name(list, 0));
        assertEquals("Cid", name(list, 1));
    }

    @Test
    public void theListSurvivesARestartOfTheActivity() throws Exception {
        store(ann, bob);
        ActivityController<ContactManageListActivity> controller = start(2);
        // Moving row 1 to 0 gives Bob, Ann, and the recreated activity must show both rows in that
        // order.
        controller.get().getListView().moveItem(1, 0);

        ContactManageListActivity restarted = controller.recreate().get();
        ListView list = restarted.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Bob", name(list, 0));
        assertEquals("Ann", name(list, 1));
    }
}
