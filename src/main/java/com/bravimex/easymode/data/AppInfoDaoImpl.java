package com.bravimex.easymode.data;

import a.a.b.b.b_2;
import a.a.b.b.c_2;
import a.a.b.b.f;
import a.a.b.b.i;
import a.a.b.b.j;

import android.database.Cursor;

import com.bravimex.easymode.model.AppEntry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class AppInfoDaoImpl implements AppInfoDao {
  private final f database;

  private final c_2 insertionAdapter;

  private final b_2 deletionAdapter;

  private final j clearStatement;

  public AppInfoDaoImpl(f database) {
    this.database = database;
    this.insertionAdapter = new c_2<AppEntry>(database) {
      @Override
      public String d() {
        // nullif turns an id of 0 into NULL so SQLite assigns a new _id; any other id is stored as
        // given, and a duplicate _id aborts the statement.
        return "INSERT OR ABORT INTO `AppInfo`(`_id`,`position`,`packageName`,`activityName`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void g(a.a.b.a.f statement, AppEntry entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.position);
        // Both name columns are nullable, so a null field is bound as SQL NULL.
        if (entity.packageName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.packageName);
        }
        if (entity.activityName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.activityName);
        }
      }
    };
    this.deletionAdapter = new b_2<AppEntry>(database) {
      @Override
      public String d() {
        // Rows are matched by _id alone; an entry with an id not in the table deletes nothing.
        return "DELETE FROM `AppInfo` WHERE `_id` = ?";
      }

      @Override
      public void g(a.a.b.a.f statement, AppEntry entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.clearStatement = new j(database) {
      @Override
      public String d() {
        final String _query = "DELETE FROM AppInfo";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<AppEntry> appInfos) {
    // o() is reached only when the insert did not throw; f() runs in every case.
    database.b();
    try {
      this.insertionAdapter.h(appInfos);
      database.o();
    } finally {
      database.f();
    }
  }

  @Override
  public int delete(AppEntry appEntry) {
    // Returns the number of rows removed, 0 when no row had that _id.
    int _total = 0;
    database.b();
    try {
      int _item;
      _item = this.deletionAdapter.h(appEntry);
      _total += _item;
      database.o();
      return _total;
    } finally {
      database.f();
    }
  }

  @Override
  public int deleteAll(List<AppEntry> appEntries) {
    int _total = 0;
    database.b();
    try {
      int _item;
      _item = this.deletionAdapter.i(appEntries);
      _total += _item;
      database.o();
      return _total;
    } finally {
      database.f();
    }
  }

  @Override
  public void clear() {
    // The statement is handed back through f(_stmt) after database.f(), even if the delete throws.
    final a.a.b.a.f _stmt = this.clearStatement.a();
    database.b();
    try {
      _stmt.executeUpdateDelete();
      database.o();
    } finally {
      database.f();
      this.clearStatement.f(_stmt);
    }
  }

  @Override
  public List<AppEntry> getAll() {
    // Rows with equal position come back in no defined order.
    final String _sql = "SELECT * FROM AppInfo ORDER BY position";
    final i _statement = i.f(_sql, 0);
    final Cursor _cursor = database.m(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfActivityName = _cursor.getColumnIndexOrThrow("activityName");
      // An empty table gives an empty list, never null.
      final List<AppEntry> _result = new ArrayList<AppEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppEntry _item;
        _item = new AppEntry();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.packageName = _tmpPackageName;
        final String _tmpActivityName;
        _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
        _item.activityName = _tmpActivityName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.i();
    }
  }
}
