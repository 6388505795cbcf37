package com.bravimex.easymode.data;

import a.a.b.b.e;
import a.a.b.b.f;

import android.content.Context;

/**
 * Defines the two tables' DAOs and builds the single shared database file, migrating version 1
 * files on open.
 */
public abstract class DataBase extends f {
    public abstract AppInfoDao appInfoDao();

    public abstract ContactInfoDao contactInfoDao();

    // Rebuilds both tables through a temporary copy to match the version 2 schema.
    private static final a.a.b.b.k.a_2 MIGRATION_1_2 = new a.a.b.b.k.a_2(1, 2) {
        @Override
        public void a(a.a.b.a.b_2 database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Temp` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`position` INTEGER NOT NULL, `packageName` TEXT, `activityName` TEXT)");
            // Columns are copied by position, so this SELECT list must keep the column order of
            // Temp.
            database.execSQL("INSERT INTO Temp SELECT _id, position, packageName, activityName FROM AppInfo");
            database.execSQL("DROP TABLE AppInfo");
            database.execSQL("ALTER TABLE Temp RENAME TO AppInfo");

            // Temp is free again only because the rename above moved it away; IF NOT EXISTS would
            // otherwise reuse the old Temp with the wrong columns.
            database.execSQL("CREATE TABLE IF NOT EXISTS `Temp` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`position` INTEGER NOT NULL, `contactId` INTEGER NOT NULL)");
            database.execSQL("INSERT INTO Temp SELECT _id, position, contactId FROM ContactInfo");
            database.execSQL("DROP TABLE ContactInfo");
            database.execSQL("ALTER TABLE Temp RENAME TO ContactInfo");
        }
    };

    private static final Object sLock = new Object();
    private static DataBase sInstance;

    /**
     * Only one instance per process; the lock stops two first callers from each building one.
     */
    public static DataBase getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                f.a_2 builder = e.a(context.getApplicationContext(),
						DataBase.class, "EasyMode.db");
                builder.a(MIGRATION_1_2);
                builder.b();
                sInstance = (DataBase) builder.c();
            }
            return sInstance;
        }
    }
}
