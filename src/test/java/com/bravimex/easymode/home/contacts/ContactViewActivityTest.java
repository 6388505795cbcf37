/*
 * Exercises the contact detail screen, which opens with a contact id and a stale name that must be
 * replaced by the name loaded from the provider. The tests cover texting and calling with and
 * without CALL_PHONE. For a contact with several numbers they cover a chooser whose positive
 * button also makes the pick the default, which needs WRITE_CONTACTS. Toasts, edit, back and the
 * visit log on destroy are covered too. Started intents are pulled one at a time from the
 * activity's shadow, in the order they were started.
 */
package com.bravimex.easymode.home.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactViewActivityTest extends AppTestCase {

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * Every test contact is named Ann, so the wait holds until the big name view shows the loaded
     * name instead of the intent's Old name.
     */
    private ActivityController<ContactViewActivity> open(long contactId) throws Exception {
        Intent intent = new Intent(context, ContactViewActivity.class)
                .putExtra("contactId", contactId).putExtra("contactName", "Old name");
        ActivityController<ContactViewActivity> controller =
                Robolectric.buildActivity(ContactViewActivity.class, intent).setup();
        TestSupport.waitFor(() -> ((TextView) controller.get().findViewById(R.id.contact_name_big))
                .getText().toString().equals("Ann"));
        return controller;
    }

    private static Intent next(ContactViewActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void smsGoesToTheOnlyNumber() throws Exception {
        ContactViewActivity activity = open(TestSupport.insertContact(context, "Ann", "555")).get();
        activity.findViewById(R.id.view_message).performClick();
        Intent sms = next(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // A contact with a single number skips any chooser and texts it directly.
        assertEquals("smsto:555", sms.getData().toString());
    }

    @Test
    public void callAsksForCallPhoneAndRetriesOnceGranted() throws Exception {
        ContactViewActivity activity = open(TestSupport.insertContact(context, "Ann", "555")).get();
        activity.findViewById(R.id.view_dial).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Throws away the queued permission-request intent, so the next read returns the call made
        // after the grant.
        next(activity);

        grant(Manifest.permission.CALL_PHONE);
        // Handing over the grant makes the activity retry the pending call with the same number.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = next(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getData().toString());
    }

    /**
     * Clicks a dialog button, then passes once through TestSupport.waitFor before the caller reads
     * results.
     */
    private static void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * Taps dial on a contact with several numbers and, for a choice of zero or more, taps that
     * row. A choice of -1 leaves the list untouched.
     */
    private AlertDialog chooser(ContactViewActivity activity, int choice) {
        activity.findViewById(R.id.view_dial).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (choice >= 0) {
            ListView list = dialog.findViewById(R.id.phone_list);
            list.performItemClick(null, choice, choice);
        }
        return dialog;
    }

    @Test
    public void chooserActsJustOnceOrAlwaysMarkingTheNumberSuperPrimary() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        grant(Manifest.permission.WRITE_CONTACTS);
        long ann = TestSupport.insertContact(context, "Ann", "111", "222");
        ContactViewActivity activity = open(ann).get();

        // The negative button calls row 1 just this once, so the next dial still shows the
        // chooser. The positive button calls row 0 and marks it super primary, so a freshly opened
        // screen dials 111 with no chooser.
        press(chooser(activity, 1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("tel:222", next(activity).getData().toString());
        press(chooser(activity, 0), AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:111", next(activity).getData().toString());

        ContactViewActivity later = open(ann).get();
        later.findViewById(R.id.view_dial).performClick();
        assertEquals("tel:111", next(later).getData().toString());
    }

    /** Grants the asked permission and answers the way the system does. */
    private static void grantAsked(ContactViewActivity activity, String permission) {
        // The platform's permission screen arrives as a started intent, and its first requested
        // name shows which permission the activity is waiting for.
        Intent ask = next(activity);
        assertEquals(permission, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        grant(permission);
        // Answering the very intent that asked lets the activity match the result to its pending
        // request and carry on.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void alwaysWithNeitherPermissionCallsTheChosenNumberOnceBothAreGranted() throws Exception {
        // Choosing Always with neither permission asks for WRITE_CONTACTS first and CALL_PHONE
        // second. Only after both grants is 222, the second row, called.
        ContactViewActivity activity = open(TestSupport.insertContact(context, "Ann", "111", "222")).get();
        press(chooser(activity, 1), AlertDialog.BUTTON_POSITIVE);
        grantAsked(activity, Manifest.permission.WRITE_CONTACTS);
        grantAsked(activity, Manifest.permission.CALL_PHONE);
        assertEquals("tel:222", next(activity).getData().toString());
    }

    @Test
    public void chooserWithNoSelectionOnlyToasts() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        ContactViewActivity activity = open(TestSupport.insertContact(context, "Ann", "1", "2")).get();
        // Pressing a button with no row chosen must toast and start nothing; the null next intent
        // shows no call was placed.
        press(chooser(activity, -1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Select a number first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(activity));
    }

    @Test
    public void noNumberToastsEditOpensTheEditorAndDestroyLogsTheVisit() throws Exception {
        long ann = TestSupport.insertContact(context, "Ann");
        ActivityController<ContactViewActivity> controller = open(ann);
        ContactViewActivity activity = controller.get();

        activity.findViewById(R.id.view_message).performClick();
        // With no number, message only toasts and starts nothing, so the next intent read is the
        // edit one.
        assertEquals("This contact has no phone number", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.edit).performClick();
        Intent edit = next(activity);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets the contact's content URI built from its id.
        assertEquals("content://com.android.contacts/contacts/" + ann, edit.getData().toString());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());

        // The log is checked only after pause, stop and destroy have run; action=edit reflects the
        // edit tapped earlier.
        controller.pause().stop().destroy();
        assertTrue(TestSupport.logged("open_contact", "action=edit"));
    }
}
