/*
 * Stores and reads TrackerLog rows in the tracker_log table through Room. save writes one log
 * through an insert-or-replace adapter, deleteOlderThan removes rows whose date is below a cutoff,
 * and getAll reads every row back into TrackerLog objects. Both writes run inside a transaction
 * that commits only when the statement finishes without throwing. The adapter and the delete
 * statement are built once in the constructor and reused on every call.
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

import ru.gs.draralor.tracker.db.entity.TrackerLog;

@SuppressWarnings({"unchecked", "deprecation"})
public class TrackerLogDao_Impl implements TrackerLogDao {
  private final RoomDatabase __db;

  // Built once per DAO and holds the insert SQL and the binding of a TrackerLog's four fields.
  private final EntityInsertionAdapter __insertionAdapterOfTrackerLog;

  // Shared prepared delete: each call acquires it and must release it afterwards so that later
  // calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public TrackerLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackerLog = new EntityInsertionAdapter<TrackerLog>(__db) {
      @Override
      public String createQuery() {
        // The nullif maps an id of 0 to NULL, so SQLite assigns the next rowid; any non-zero id is
        // inserted as given and replaces any existing row with that key.
        return "INSERT OR REPLACE INTO `tracker_log`(`id`,`date`,`value`,`sender_id`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerLog value) {
        // The id is always bound; an id of 0 becomes NULL in the SQL and gets a fresh rowid.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.date);
        // The nullable string fields are bound as SQL NULL instead of passing null to bindString.
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        if (value.senderId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.senderId);
        }
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tracker_log WHERE date < ?";
        return _query;
      }
    };
  }

  @Override
  public void save(TrackerLog log) {
    // The transaction wraps the single insert; without setTransactionSuccessful, endTransaction
    // rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrackerLog.insert(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOlderThan(Long date) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null cutoff binds NULL, and "date < NULL" is never true in SQL, so nothing is deleted.
      // With a cutoff of 1000, a row dated 999 is removed and one dated 1000 is kept.
      if (date == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, date);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, including when the update
      // throws.
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }

  @Override
  public List<TrackerLog> getAll() {
    final String _sql = "SELECT * FROM tracker_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfSenderId = _cursor.getColumnIndexOrThrow("sender_id");
      // The list is presized to the cursor's row count; an empty table returns an empty list, not
      // null.
      final List<TrackerLog> _result = new ArrayList<TrackerLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackerLog _item;
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpSenderId;
        _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
        // The constructor takes no id, so the id is read and assigned afterwards.
        _item = new TrackerLog(_tmpDate,_tmpValue,_tmpSenderId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even if a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
