/*
 * Keeps contact entries in the ContactInfo table using the Room database passed to the
 * constructor. Two statements are built once and reused: an insert that lets SQLite assign the key
 * when the entry's id is 0, and a delete of every row. The inserts and clear each run in their own
 * transaction, so a failure rolls the write back. The two readers use pooled queries, and their
 * cursor and statement are released in finally.
 */
package com.bravimex.easymode.data;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.db.SupportSQLiteStatement;

import android.database.Cursor;

import com.bravimex.easymode.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ContactInfoDaoImpl implements ContactInfoDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public ContactInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<ContactInfo>(database) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite picks the AUTOINCREMENT key, and a nonzero
        // id is stored as given. OR ABORT makes a clashing _id throw, which leaves the surrounding
        // transaction unmarked, so it is rolled back.
        return "INSERT OR ABORT INTO `ContactInfo`(`_id`,`position`,`contactId`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ContactInfo entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.position);
        statement.bindLong(3, entity.contactId);
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // SQLite matches table names without regard to case, so this statement empties the
        // ContactInfo table.
        final String _query = "Delete FROM contactinfo";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<ContactInfo> contactInfos) {
    // setTransactionSuccessful() is reached only when no insert threw; endTransaction() always
    // runs.
    database.beginTransaction();
    try {
      // The adapter binds and executes its cached statement once for each list entry, so all the
      // rows are committed together or none are.
      this.insertionAdapter.insert(contactInfos);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public ContactInfo findByContactId(long contactId) {
    final String _sql = "SELECT * FROM ContactInfo WHERE contactId = ?";
    // The 1 reserves one argument slot, which the bindLong below fills with the contact id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final ContactInfo _result;
      // Only the first row the cursor yields is read. When nothing matches, the method returns
      // null, so callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new ContactInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.id = _tmpId;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _result.position = _tmpPosition;
        final long _tmpContactId;
        _tmpContactId = _cursor.getLong(_cursorIndexOfContactId);
        _result.contactId = _tmpContactId;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ContactInfo> getAll() {
    // Results are ordered by position, and an empty table yields an empty list.
    final String _sql = "SELECT * FROM ContactInfo ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final List<ContactInfo> _result = new ArrayList<ContactInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ContactInfo _item;
        _item = new ContactInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final long _tmpContactId;
        _tmpContactId = _cursor.getLong(_cursorIndexOfContactId);
        _item.contactId = _tmpContactId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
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
  public void insert(ContactInfo contactInfo) {
    // Putting a single insert in a transaction gives it the same rollback-on-throw behavior as
    // insertAll.
    database.beginTransaction();
    try {
      this.insertionAdapter.insert(contactInfo);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
