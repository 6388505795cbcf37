/*
 * Drives the launcher's contact page through its first-run branches and later visits, using
 * contacts inserted into the device provider by TestSupport and the cache DAO from DataBase. Each
 * test seeds device contacts, cache rows and the first-enter preference, and grants or withholds
 * READ_CONTACTS. It then starts the launcher and waits for loading. Finally it checks grid
 * children, the empty view's click behaviour, started intents and cache size. Grid slots hold
 * contact tiles in cache order, then the add tile, then invisible fillers.
 */
package com.bravimex.easymode.home.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.data.ContactInfoDao;
import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode.model.ContactInfo;
import com.bravimex.easymode.setting.ContactManageListActivity;
import com.bravimex.easymode.util.PrefUtils;
import com.bravimex.easymode1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class ContactFragmentTest extends AppTestCase {
    /**
     * Set by start; tests read it to inspect permission requests and the activities started from
     * the hosting activity.
     */
    private LauncherActivity launcher;

    private void grantContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * A fresh launcher is built and set up on every call. The always-true wait sits between setup
     * and the lookup of the page at index 0.
     */
    private ContactFragment start() throws Exception {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return TestSupport.page(launcher, ContactFragment.class, 0);
    }

    private static ViewGroup grid(ContactFragment page) {
        return page.getView().findViewById(R.id.contact_gl);
    }

    /**
     * Reads the label of the tile at a grid index. It only works on contact tiles, because the add
     * tile or a filler without that label view makes the cast chain throw.
     */
    private static String name(ViewGroup grid, int slot) {
        return ((TextView) grid.getChildAt(slot).findViewById(R.id.contact_icon_tv)).getText().toString();
    }

    private ContactInfoDao cache() {
        return DataBase.getInstance(context).contactInfoDao();
    }

    /**
     * Writes one cache row per id, with position equal to the id's index in the arguments, so the
     * order given here is the order the page should show.
     */
    private void cacheContacts(long... ids) {
        ContactInfo[] rows = new ContactInfo[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = new ContactInfo();
            rows[i].position = i;
            rows[i].contactId = ids[i];
        }
        cache().insertAll(Arrays.asList(rows));
    }

    @Test
    public void permissionIsAskedAndItsGrantSeedsTheCacheFromTheDevice() throws Exception {
        ContactFragment page = start();
        View empty = page.getView().findViewById(R.id.contact_empty);
        // Without the permission the empty view is shown, and its click must request
        // READ_CONTACTS.
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Fragment permission requests carry the fragment's index in the upper 16 bits, so only
        // the low 16 bits hold the code the fragment chose.
        assertEquals(200, request.requestCode & 0xffff);

        // Contacts are inserted after the request, so the seeding that follows the grant finds
        // them.
        TestSupport.insertContact(context, "Ann");
        TestSupport.insertContact(context, "Bob");
        grantContacts();
        // Robolectric does not answer the request by itself, so the grant is handed to the
        // activity, which routes it to the fragment by the request code.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> grid(page).getVisibility() == View.VISIBLE);

        assertEquals("Ann", name(grid(page), 0));
        assertEquals("Bob", name(grid(page), 1));
        // Two contacts fill slots 0 and 1, the add tile takes slot 2, and slot 3 is a hidden
        // filler; seeding also leaves exactly two cache rows.
        assertEquals(R.id.contact_icon_add, grid(page).getChildAt(2).getId());
        assertEquals(View.INVISIBLE, grid(page).getChildAt(3).getVisibility());
        assertEquals(2, cache().getAll().size());
    }

    @Test
    public void noDeviceContactsMakesTheEmptyViewOpenTheInsertScreen() throws Exception {
        grantContacts();
        ContactFragment page = start();
        View empty = page.getView().findViewById(R.id.contact_empty);
        // With permission held and no device contacts, the empty view gets a click listener once
        // loading ends; waiting on hasOnClickListeners marks that point.
        TestSupport.waitFor(() -> empty.hasOnClickListeners());

        empty.performClick();
        Intent insert = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // This extra asks the contacts app to finish after saving, so control returns to this page
        // with the result.
        assertTrue(insert.getBooleanExtra("finishActivityOnSaveCompleted", false));
    }

    @Test
    public void moreThanEightDeviceContactsWithNoCacheOpenTheManageList() throws Exception {
        // Nine device contacts and an empty cache make the empty view open the manage list instead
        // of seeding, which leaves the cache at zero rows.
        for (int i = 0; i < 9; i++) {
            TestSupport.insertContact(context, "Person " + i);
        }
        grantContacts();
        ContactFragment page = start();
        View empty = page.getView().findViewById(R.id.contact_empty);
        TestSupport.waitFor(() -> empty.hasOnClickListeners());

        empty.performClick();
        Intent manage = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ContactManageListActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(0, cache().getAll().size());
    }

    @Test
    public void laterEntriesShowTheCacheLeavingOutContactsNoLongerOnTheDevice() throws Exception {
        long ann = TestSupport.insertContact(context, "Ann");
        TestSupport.insertContact(context, "Bob");
        long cid = TestSupport.insertContact(context, "Cid");
        // The cache order is Cid, a missing id 999, then Ann; Bob is on the device but not cached.
        cacheContacts(cid, 999L, ann);
        // Clearing the first-enter flag makes the page take the later-visit path, which reads the
        // cache instead of seeding from the device.
        PrefUtils.putBoolean2(context, PrefUtils.contactFragmentFirstEnter, false);
        grantContacts();

        ContactFragment page = start();
        TestSupport.waitFor(() -> grid(page).getVisibility() == View.VISIBLE);
        // The row for 999 gets no tile, so Ann moves up to slot 1 and Bob never shows. The cache
        // keeps all 3 rows, so missing contacts are skipped, not deleted.
        assertEquals("Cid", name(grid(page), 0));
        assertEquals("Ann", name(grid(page), 1));
        assertEquals(R.id.contact_icon_add, grid(page).getChildAt(2).getId());
        assertEquals(3, cache().getAll().size());
    }

    @Test
    public void tilesOpenTheContactAndTheAddTileOpensTheManageList() throws Exception {
        long ann = TestSupport.insertContact(context, "Ann");
        grantContacts();
        ContactFragment page = start();
        TestSupport.waitFor(() -> grid(page).getVisibility() == View.VISIBLE);

        // With one contact, slot 0 is Ann's tile and slot 1 is the add tile; the intent carries
        // both the id and the loaded name.
        grid(page).getChildAt(0).performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ContactViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(ann, view.getLongExtra("contactId", -1));
        assertEquals("Ann", view.getStringExtra("contactName"));

        grid(page).getChildAt(1).performClick();
        Intent manage = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ContactManageListActivity.class.getName(), manage.getComponent().getClassName());
        // The manage list must start in a new task with the old task cleared, and the flags are
        // compared exactly.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                manage.getFlags());
    }

    @Test
    public void aContactMadeInTheInsertScreenJoinsTheCache() throws Exception {
        for (int i = 0; i < 9; i++) {
            TestSupport.insertContact(context, "Person " + i);
        }
        long zoe = TestSupport.insertContact(context, "Zoe");
        grantContacts();
        ContactFragment page = start();
        TestSupport.waitFor(() -> page.getView().findViewById(R.id.contact_empty).hasOnClickListeners());

        // Called on the fragment directly, so request code 201 arrives unmasked. The contact URI's
        // id must become the first cache row and the first tile, even though nine other contacts
        // left the cache empty.
        page.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, zoe)));
        TestSupport.waitFor(() -> grid(page).getVisibility() == View.VISIBLE);
        assertEquals("Zoe", name(grid(page), 0));
        assertEquals(zoe, cache().getAll().get(0).contactId);
    }

    @Test
    public void theManageBroadcastReloadsThePage() throws Exception {
        long ann = TestSupport.insertContact(context, "Ann");
        long bob = TestSupport.insertContact(context, "Bob");
        cacheContacts(ann);
        PrefUtils.putBoolean2(context, PrefUtils.contactFragmentFirstEnter, false);
        grantContacts();
        ContactFragment page = start();
        TestSupport.waitFor(() -> grid(page).getVisibility() == View.VISIBLE);

        // The cache now holds only Bob, so Bob in slot 0 proves the page reloaded rather than
        // keeping the original Ann.
        cache().clear();
        cacheContacts(bob);
        // The action string and the done extra must match what the page's local receiver accepts;
        // otherwise Ann stays and the wait never ends.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("action.contact.manage").putExtra("done", 1));
        TestSupport.waitFor(() -> name(grid(page), 0).equals("Bob"));
    }
}
