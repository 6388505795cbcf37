/*
 * Test helpers that drive Robolectric's main looper, find pager fragments, clear static app state,
 * seed the contacts provider and search captured logs. The database singleton and launcher fields
 * are statics that outlive a test, so reset must run around every test to keep the tests
 * independent.
 */
package com.bravimex.easymode;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.provider.ContactsContract;

import com.bravimex.easymode.data.DataBase;
import com.bravimex.easymode.home.LauncherActivity;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Waits for background work, resets the app's static state and shared database between tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // The looper is idled before the first check, so waitFor(() -> true) just runs all
            // posted main-thread work once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is tested only after a failed check, so a condition that becomes true
            // on the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // The short sleep gives background threads time to finish work that they later post
            // back to the main looper.
            Thread.sleep(10);
        }
    }

    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type, int index) {
        int seen = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments of the type whose view exists are counted; seen++ is compared before
            // it increments, so index 0 gives the first such fragment and index 1 the second.
            if (type.isInstance(fragment) && fragment.getView() != null && seen++ == index) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName() + " " + index);
    }

    public static void reset() throws Exception {
        // Reads the singleton through reflection and closes it so the file is released, then sets
        // it to null so the next getInstance opens a fresh database.
        Field field = DataBase.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        DataBase db = (DataBase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
        LauncherActivity.launchableApps = new ArrayList<>();
        LauncherActivity.appListLoaded = false;
        LauncherActivity.setManageAppDone(0);
    }

    /** Adds a contact to the stand-in contacts provider and returns its id. */
    public static long insertContact(Context context, String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.putNull(ContactsContract.Contacts.PHOTO_URI);
        long id = ContentUris.parseId(context.getContentResolver().insert(
                ContactsContract.Contacts.CONTENT_URI, contact));
        // Each number becomes a mobile phone row linked to the new contact id, marked neither
        // primary nor super primary.
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            phone.put(ContactsContract.Data.IS_PRIMARY, 0);
            phone.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        return id;
    }

    /** True when an analytics event with this name and text was logged. */
    public static boolean logged(String event, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The event name must begin the message and be followed by a space, so a longer event
            // name that merely shares the prefix won't match.
            if (item.msg.startsWith(event + " ") && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
