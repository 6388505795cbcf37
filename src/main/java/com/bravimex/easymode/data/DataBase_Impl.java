/*
 * Implements the database by opening the SQLite file through a RoomOpenHelper at schema version 2
 * and creating or checking the AppInfo and ContactInfo tables. It lazily builds one DAO of each
 * kind, bound to this instance. On a new file createAllTables runs. After a migration,
 * validateMigration compares the real table layout with the expected one and throws on any
 * difference. onOpen stores the opened database and starts the invalidation tracker, which watches
 * both tables, before the registered callbacks run.
 */
package com.bravimex.easymode.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class DataBase_Impl extends DataBase {
  /**
   * volatile makes sure the unlocked null check in appInfoDao() and contactInfoDao() sees a DAO
   * only after it is fully built.
   */
  private volatile AppInfoDao _appInfoDao;

  private volatile ContactInfoDao _contactInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is created with version 2, the version MIGRATION_1_2 migrates to. The first
    // string after the delegate is the same value createAllTables writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These CREATE statements must give exactly the columns checked in validateMigration() below, or that
        // check throws on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppInfo` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `packageName` TEXT, `activityName` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContactInfo` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `contactId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9ad611b47893a860cd23d87030e3d684\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays in place.
        _db.execSQL("DROP TABLE IF EXISTS `AppInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `ContactInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // A null callback list is skipped. Otherwise each callback is called in list order.
        if (DataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is initialized before the callbacks run,
        // so any queries a callback makes go through a ready database.
        DataBase_Impl.this.mDatabase = _db;
        DataBase_Impl.this.internalInitInvalidationTracker(_db);
        if (DataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAppInfo = new HashMap<String, TableInfo.Column>(4);
        // The Column arguments are the name, the SQL type, whether the column is NOT NULL, and its
        // position in the primary key. _id has 1 because it is the only key column, and the others
        // have 0.
        _columnsAppInfo.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsAppInfo.put("position", new TableInfo.Column("position", "INTEGER", true, 0));
        _columnsAppInfo.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0));
        _columnsAppInfo.put("activityName", new TableInfo.Column("activityName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppInfo = new TableInfo("AppInfo", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final TableInfo _existingAppInfo = TableInfo.read(_db, "AppInfo");
        // A mismatch in columns, foreign keys or indices fails the open, and the message shows
        // both layouts.
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          throw new IllegalStateException("Migration didn't properly handle AppInfo(com.bravimex.easymode.entity.AppInfo).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsContactInfo = new HashMap<String, TableInfo.Column>(3);
        _columnsContactInfo.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsContactInfo.put("position", new TableInfo.Column("position", "INTEGER", true, 0));
        _columnsContactInfo.put("contactId", new TableInfo.Column("contactId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactInfo = new TableInfo("ContactInfo", _columnsContactInfo, _foreignKeysContactInfo, _indicesContactInfo);
        final TableInfo _existingContactInfo = TableInfo.read(_db, "ContactInfo");
        if (! _infoContactInfo.equals(_existingContactInfo)) {
          throw new IllegalStateException("Migration didn't properly handle ContactInfo(com.bravimex.easymode.entity.ContactInfo).\n"
                  + " Expected:\n" + _infoContactInfo + "\n"
                  + " Found:\n" + _existingContactInfo);
        }
      }
    }, "9ad611b47893a860cd23d87030e3d684", "0e193f901f02b7fa58f1badb94758495");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    // The open helper comes from the configured factory and uses the database name from the
    // configuration and the callback built above.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
  }

  @Override
  public void clearAllTables() {
    // Room's main-thread check runs first. The rows of both tables are then deleted in one
    // transaction, and the tables themselves remain.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AppInfo`");
      _db.execSQL("DELETE FROM `ContactInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both table names are registered so that writes to either table can notify observers.
    return new InvalidationTracker(this, "AppInfo","ContactInfo");
  }

  @Override
  public AppInfoDao appInfoDao() {
    // Double-checked creation: once the DAO exists, the fast path skips the lock, and the second
    // check under the lock stops two threads from each building one.
    if (_appInfoDao != null) {
      return _appInfoDao;
    } else {
      synchronized(this) {
        if(_appInfoDao == null) {
          _appInfoDao = new AppInfoDaoImpl(this);
        }
        return _appInfoDao;
      }
    }
  }

  @Override
  public ContactInfoDao contactInfoDao() {
    // Uses the same lazy, locked creation as appInfoDao(), which keeps one ContactInfoDaoImpl per
    // database.
    if (_contactInfoDao != null) {
      return _contactInfoDao;
    } else {
      synchronized(this) {
        if(_contactInfoDao == null) {
          _contactInfoDao = new ContactInfoDaoImpl(this);
        }
        return _contactInfoDao;
      }
    }
  }
}
