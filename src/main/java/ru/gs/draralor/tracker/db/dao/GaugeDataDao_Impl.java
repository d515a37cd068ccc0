/*
 * Implements GaugeDataDao with Room over `gauge_data`, a table of blobs keyed by id and grouped by
 * sender_settings_id. save() appends a row. getFirstNItems and deleteFirstNItems both select the
 * lowest ids for one sender. Read N, then delete N, removes exactly the rows that were read, as
 * long as that sender's rows don't change between the two calls. count() covers the whole table,
 * and count(String) covers one sender.
 */
package ru.gs.draralor.tracker.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.gs.draralor.tracker.db.entity.GaugeData;

@SuppressWarnings("unchecked")
public class GaugeDataDao_Impl implements GaugeDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGaugeData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFirstNItems;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  public GaugeDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGaugeData = new EntityInsertionAdapter<GaugeData>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT fails the statement on a key conflict, and the insert call throws.
        // nullif(?, 0) turns an id of 0 into NULL so the database assigns the key.
        return "INSERT OR ABORT INTO `gauge_data`(`id`,`data`,`sender_settings_id`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GaugeData value) {
        stmt.bindLong(1, value.id);
        // A null data blob or sender id is bound as SQL NULL rather than passed to
        // bindBlob/bindString.
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.data);
        }
        if (value.senderSettingsId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.senderSettingsId);
        }
      }
    };
    this.__preparedStmtOfDeleteFirstNItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery picks up to N lowest ids for one sender, and the outer DELETE removes them.
        // Example: sender "a" owns ids 3, 5 and 9, so count 2 deletes 3 and 5. In SQLite a
        // negative LIMIT means no bound, so count -1 removes all of that sender's rows.
        final String _query = "DELETE FROM gauge_data WHERE id IN (SELECT id from gauge_data WHERE sender_settings_id = ? ORDER BY id LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM gauge_data";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM gauge_data WHERE sender_settings_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(GaugeData gaugeData) {
    // endTransaction() commits only if setTransactionSuccessful() was reached. If insert() throws,
    // the insert is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGaugeData.insert(gaugeData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFirstNItems(int count, String senderSettingsId) {
    // The shared statement is acquired before the transaction opens and released in the finally
    // block so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFirstNItems.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (senderSettingsId == null) {
        // A null sender id binds NULL. `sender_settings_id = NULL` is never true in SQL, so
        // nothing is deleted.
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, senderSettingsId);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, count);
      // The number of deleted rows is returned by executeUpdateDelete but not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFirstNItems.release(_stmt);
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM gauge_data";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row, so the 0 fallback only guards against an empty
      // cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count(String senderSettingsId) {
    final String _sql = "SELECT COUNT(*) FROM gauge_data WHERE sender_settings_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null id, `= NULL` matches no row, so the count is 0 even if rows with a NULL sender
    // exist.
    if (senderSettingsId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderSettingsId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GaugeData> getFirstNItems(int count, String senderSettingsId) {
    final String _sql = "SELECT * FROM gauge_data WHERE sender_settings_id = ? ORDER BY id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (senderSettingsId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderSettingsId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, count);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfSenderSettingsId = _cursor.getColumnIndexOrThrow("sender_settings_id");
      // The list is presized to the row count. An empty result returns an empty list, never null.
      final List<GaugeData> _result = new ArrayList<GaugeData>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext() visits every row in ascending id
      // order.
      while(_cursor.moveToNext()) {
        final GaugeData _item;
        _item = new GaugeData();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.data = _cursor.getBlob(_cursorIndexOfData);
        _item.senderSettingsId = _cursor.getString(_cursorIndexOfSenderSettingsId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
