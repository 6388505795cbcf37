/*
 * Stores and loads app entries in the AppInfo table through the Room database passed to the
 * constructor. The constructor builds three reusable statements: an insert, a delete keyed by _id,
 * and a delete of every row. Each write method runs its statement between beginTransaction and
 * endTransaction on the shared database, so a statement that throws has its changes rolled back.
 * getAll reads with a pooled query and returns the rows sorted by position.
 */
package com.bravimex.easymode.data;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.db.SupportSQLiteStatement;

import android.database.Cursor;

import com.bravimex.easymode.model.AppEntry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class AppInfoDaoImpl implements AppInfoDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertionAdapter;

  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public AppInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    // Binding an id of 0 makes nullif pass NULL, so SQLite assigns the next AUTOINCREMENT key. For
    // example, an entry with id 0 gets a fresh _id, while one with id 7 is stored as 7. OR ABORT
    // makes a duplicate _id throw instead of replacing the row.
    this.insertionAdapter = new EntityInsertionAdapter<AppEntry>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `AppInfo`(`_id`,`position`,`packageName`,`activityName`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppEntry entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.position);
        // A null name is bound as SQL NULL, which the nullable packageName and activityName
        // columns allow.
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
    // Only the id is bound, so a row is matched by _id alone and the entry's other fields play no
    // part in deleting.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AppEntry>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppInfo` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppEntry entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AppInfo";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<AppEntry> appInfos) {
    // setTransactionSuccessful() is reached only when the insert did not throw; endTransaction()
    // runs in every case.
    database.beginTransaction();
    try {
      this.insertionAdapter.insert(appInfos);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed, which is 0 when no row has the entry's id.
   */
  @Override
  public int delete(AppEntry appEntry) {
    int _total = 0;
    database.beginTransaction();
    try {
      int _item;
      _item = this.deletionAdapter.handle(appEntry);
      _total += _item;
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * handleMultiple runs the same delete once per entry inside this one transaction and adds up the
   * removed rows. If any delete throws, setTransactionSuccessful is skipped and none of the
   * deletes are kept.
   */
  @Override
  public int deleteAll(List<AppEntry> appEntries) {
    int _total = 0;
    database.beginTransaction();
    try {
      int _item;
      _item = this.deletionAdapter.handleMultiple(appEntries);
      _total += _item;
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is handed back through release(_stmt) after endTransaction(), even if the
    // delete throws.
    final SupportSQLiteStatement _stmt = this.clearStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      this.clearStatement.release(_stmt);
    }
  }

  @Override
  public List<AppEntry> getAll() {
    // Rows come back sorted by position. An empty table gives an empty list, not null.
    final String _sql = "SELECT * FROM AppInfo ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // Columns are looked up by name, so a missing column throws IllegalArgumentException instead
      // of filling the wrong field.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfActivityName = _cursor.getColumnIndexOrThrow("activityName");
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
        // getString returns null for a NULL column, which matches the nullable names the insert
        // binding can write.
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.packageName = _tmpPackageName;
        final String _tmpActivityName;
        _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
        _item.activityName = _tmpActivityName;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally hands the pooled statement back even
      // when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
