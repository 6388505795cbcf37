package com.bravimex.easymode.data;

import a.a.b.b.f;
import a.a.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class DataBase_Impl extends DataBase {
  private volatile AppInfoDao _appInfoDao;

  private volatile ContactInfoDao _contactInfoDao;

  @Override
  protected a.a.b.a.c_2 e(a.a.b.b.a_2 configuration) {
    // Callbacks that create, drop, open and then check the AppInfo and ContactInfo tables.
    final h _openCallback = new h(configuration, new h.a_2(2) {
      @Override
      public void a(a.a.b.a.b_2 _db) {
        // These CREATE statements must give exactly the columns checked in e() below, or that
        // check throws on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppInfo` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `packageName` TEXT, `activityName` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContactInfo` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `contactId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored in row 42 is the same string passed as the first hash after this
        // callback; change both together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9ad611b47893a860cd23d87030e3d684\")");
      }

      @Override
      public void b(a.a.b.a.b_2 _db) {
        // Only the two data tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `AppInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `ContactInfo`");
      }

      @Override
      protected void c(a.a.b.a.b_2 _db) {
        // The list may be null, which means there is nothing to notify.
        if (DataBase_Impl.this.f_2 != null) {
          for (int _i = 0, _size = DataBase_Impl.this.f_2.size(); _i < _size; _i++) {
            ((f.b_2) DataBase_Impl.this.f_2.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(a.a.b.a.b_2 _db) {
        DataBase_Impl.this.a_5 = _db;
        DataBase_Impl.this.k(_db);
        if (DataBase_Impl.this.f_2 != null) {
          for (int _i = 0, _size = DataBase_Impl.this.f_2.size(); _i < _size; _i++) {
            ((f.b_2) DataBase_Impl.this.f_2.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void e(a.a.b.a.b_2 _db) {
        // Expected columns as name, type, NOT NULL flag and key position: _id is key column 1, the
        // rest 0, and only packageName and activityName allow null, as in the CREATE above.
        final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsAppInfo = new HashMap<String, a.a.b.b.l.a_2.a_3>(4);
        _columnsAppInfo.put("_id", new a.a.b.b.l.a_2.a_3("_id", "INTEGER", true, 1));
        _columnsAppInfo.put("position", new a.a.b.b.l.a_2.a_3("position", "INTEGER", true, 0));
        _columnsAppInfo.put("packageName", new a.a.b.b.l.a_2.a_3("packageName", "TEXT", false, 0));
        _columnsAppInfo.put("activityName", new a.a.b.b.l.a_2.a_3("activityName", "TEXT", false, 0));
        // Neither table declares foreign keys or indices, so an index added to a CREATE must be
        // added to these sets too.
        final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysAppInfo = new HashSet<a.a.b.b.l.a_2.b_2>(0);
        final HashSet<a.a.b.b.l.a_2.d> _indicesAppInfo = new HashSet<a.a.b.b.l.a_2.d>(0);
        final a.a.b.b.l.a_2 _infoAppInfo = new a.a.b.b.l.a_2("AppInfo", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final a.a.b.b.l.a_2 _existingAppInfo = a.a.b.b.l.a_2.a(_db, "AppInfo");
        // A mismatch throws instead of opening, so any schema change needs the CREATE text, this
        // table and a migration that produces the same shape.
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          throw new IllegalStateException("Migration didn't properly handle AppInfo(com.bravimex.easymode.entity.AppInfo).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        // All three ContactInfo columns are NOT NULL.
        final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsContactInfo = new HashMap<String, a.a.b.b.l.a_2.a_3>(3);
        _columnsContactInfo.put("_id", new a.a.b.b.l.a_2.a_3("_id", "INTEGER", true, 1));
        _columnsContactInfo.put("position", new a.a.b.b.l.a_2.a_3("position", "INTEGER", true, 0));
        _columnsContactInfo.put("contactId", new a.a.b.b.l.a_2.a_3("contactId", "INTEGER", true, 0));
        final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysContactInfo = new HashSet<a.a.b.b.l.a_2.b_2>(0);
        final HashSet<a.a.b.b.l.a_2.d> _indicesContactInfo = new HashSet<a.a.b.b.l.a_2.d>(0);
        final a.a.b.b.l.a_2 _infoContactInfo = new a.a.b.b.l.a_2("ContactInfo", _columnsContactInfo, _foreignKeysContactInfo, _indicesContactInfo);
        final a.a.b.b.l.a_2 _existingContactInfo = a.a.b.b.l.a_2.a(_db, "ContactInfo");
        if (! _infoContactInfo.equals(_existingContactInfo)) {
          throw new IllegalStateException("Migration didn't properly handle ContactInfo(com.bravimex.easymode.entity.ContactInfo).\n"
                  + " Expected:\n" + _infoContactInfo + "\n"
                  + " Found:\n" + _existingContactInfo);
        }
      }
    }, "9ad611b47893a860cd23d87030e3d684", "0e193f901f02b7fa58f1badb94758495");
    final a.a.b.a.c_2.b_2.a_2 _sqliteConfigBuilder = a.a.b.a.c_2.b_2.a(configuration.b);
    _sqliteConfigBuilder.c(configuration.c);
    _sqliteConfigBuilder.b(_openCallback);
    return configuration.a.a(_sqliteConfigBuilder.a());
  }

  @Override
  protected a.a.b.b.d d() {
    // Keep this list of table names in step with the CREATE statements.
    return new a.a.b.b.d(this, "AppInfo","ContactInfo");
  }

  @Override
  public AppInfoDao appInfoDao() {
    // The volatile field lets the unlocked read see a fully built DAO; the re-check under the lock
    // keeps two threads from creating two.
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
