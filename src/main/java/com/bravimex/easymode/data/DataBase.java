/*
 * Defines the app's Room database, with one DAO per table, and hands out a single instance for the
 * whole process. getInstance builds it on the first call while holding a lock. It registers the
 * migration from schema version 1 to 2 and permits queries on the main thread. Every later call
 * returns the same object.
 */
package com.bravimex.easymode.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import android.content.Context;

public abstract class DataBase extends RoomDatabase {
    public abstract AppInfoDao appInfoDao();

    public abstract ContactInfoDao contactInfoDao();

    // Rebuilds both tables through a temporary copy to match the version 2 schema.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Temp` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`position` INTEGER NOT NULL, `packageName` TEXT, `activityName` TEXT)");
            // This INSERT has no column list, so the SELECT must name the columns in the order
            // Temp declares them.
            database.execSQL("INSERT INTO Temp SELECT _id, position, packageName, activityName FROM AppInfo");
            database.execSQL("DROP TABLE AppInfo");
            database.execSQL("ALTER TABLE Temp RENAME TO AppInfo");

            // CREATE TABLE IF NOT EXISTS makes a new Temp here only because the first Temp was
            // already renamed to AppInfo. Otherwise the old AppInfo-shaped table would be kept.
            database.execSQL("CREATE TABLE IF NOT EXISTS `Temp` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`position` INTEGER NOT NULL, `contactId` INTEGER NOT NULL)");
            database.execSQL("INSERT INTO Temp SELECT _id, position, contactId FROM ContactInfo");
            database.execSQL("DROP TABLE ContactInfo");
            database.execSQL("ALTER TABLE Temp RENAME TO ContactInfo");
        }
    };

    private static final Object sLock = new Object();
    private static DataBase sInstance;

    public static DataBase getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                // The application context is passed so the cached instance does not keep the
                // caller's context.
                RoomDatabase.Builder<DataBase> builder = Room.databaseBuilder(context.getApplicationContext(),
						DataBase.class, "EasyMode.db");
                builder.addMigrations(MIGRATION_1_2);
                builder.allowMainThreadQueries();
                sInstance = builder.build();
            }
            return sInstance;
        }
    }
}
