/*
 * Checks the app and contact DAOs, the upgrade of a version 1 database file and the shared
 * getInstance result, each against a freshly reset database. The two static helpers build rows
 * that set only the position and identifying fields and leave the rest at their defaults.
 */
package com.bravimex.easymode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.model.AppEntry;
import com.bravimex.easymode.model.ContactInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DataBaseTest extends AppTestCase {
    static AppEntry app(int position, String packageName) {
        AppEntry entry = new AppEntry();
        entry.position = position;
        entry.packageName = packageName;
        entry.activityName = packageName + ".Main";
        return entry;
    }

    static ContactInfo contact(int position, long contactId) {
        ContactInfo info = new ContactInfo();
        info.position = position;
        info.contactId = contactId;
        return info;
    }

    @Test
    public void appInfoDaoInsertsReadsInPositionOrderDeletesAndClears() {
        AppInfoDao dao = DataBase.getInstance(context).appInfoDao();
        // Rows go in out of position order, so getAll returning a, b, c, d shows that it sorts by
        // position.
        dao.insertAll(Arrays.asList(app(2, "c"), app(0, "a"), app(1, "b"), app(3, "d")));

        List<AppEntry> all = dao.getAll();
        assertEquals(Arrays.asList("a", "b", "c", "d"), packages(all));
        // Delete returns the number of rows removed: 1 for a stored entry and 0 for one never
        // stored. subList(1, 3) holds b and c, so the count is 2 and only d is left.
        assertEquals(1, dao.delete(all.get(0)));
        assertEquals(0, dao.delete(app(9, "missing")));
        assertEquals(2, dao.deleteAll(all.subList(1, 3)));
        assertEquals(Arrays.asList("d"), packages(dao.getAll()));

        dao.clear();
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void contactInfoDaoInsertsFindsAndClears() {
        ContactInfoDao dao = DataBase.getInstance(context).contactInfoDao();
        // Contacts 20, 10 and 30 sit at positions 1, 0 and 2, so position order reads 10, 20, 30.
        dao.insertAll(Arrays.asList(contact(1, 20L), contact(0, 10L)));
        dao.insert(contact(2, 30L));

        List<ContactInfo> all = dao.getAll();
        assertEquals(3, all.size());
        assertEquals(10L, all.get(0).contactId);
        assertEquals(30L, all.get(2).contactId);
        // Contact 20 was stored at position 1; an unknown contact id gives null rather than an
        // exception.
        assertEquals(1, dao.findByContactId(20L).position);
        assertNull(dao.findByContactId(99L));

        dao.clear();
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void versionOneFileIsMigratedWithItsRows() {
        // Builds the old schema by hand under the file name that getInstance opens, with _id
        // columns and user_version 1, so getInstance has to upgrade the file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("EasyMode.db"), null);
        old.execSQL("CREATE TABLE AppInfo (_id INTEGER PRIMARY KEY, position INTEGER, "
                + "packageName TEXT, activityName TEXT)");
        old.execSQL("CREATE TABLE ContactInfo (_id INTEGER PRIMARY KEY, position INTEGER, "
                + "contactId INTEGER)");
        old.execSQL("INSERT INTO AppInfo VALUES (5, 0, 'pkg', 'pkg.Main')");
        old.execSQL("INSERT INTO ContactInfo VALUES (7, 0, 42)");
        old.setVersion(1);
        old.close();

        DataBase db = DataBase.getInstance(context);
        List<AppEntry> apps = db.appInfoDao().getAll();
        assertEquals(1, apps.size());
        // The old _id values 5 and 7 must survive as the id fields, and user_version must read 2
        // afterwards.
        assertEquals(5, apps.get(0).id);
        assertEquals("pkg.Main", apps.get(0).activityName);
        assertEquals(7, db.contactInfoDao().findByContactId(42L).id);
        Cursor version = db.query("PRAGMA user_version", null);
        version.moveToFirst();
        assertEquals(2, version.getInt(0));
        version.close();
    }

    @Test
    public void getInstanceReturnsOneSharedInstance() {
        // context is already the application, so this checks that repeated calls reuse one
        // instance instead of opening a second one.
        assertSame(DataBase.getInstance(context), DataBase.getInstance(context.getApplicationContext()));
    }

    private static List<String> packages(List<AppEntry> entries) {
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i).packageName;
        }
        return Arrays.asList(names);
    }
}
