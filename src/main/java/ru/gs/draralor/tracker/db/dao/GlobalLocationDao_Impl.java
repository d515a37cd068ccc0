/*
 * Stores and trims queued location fixes in the global_location table of a Room database, grouped
 * by a sender settings id. Each write runs in its own transaction: begin, execute, mark
 * successful, then end in a finally block, so an exception rolls the change back. Delete
 * statements are compiled once per instance through SharedSQLiteStatement and must be released
 * after each use, while reads borrow a pooled RoomSQLiteQuery and return it once the cursor is
 * closed. getFirstNItems and deleteFirstNItems use the same filter, order and limit, so reading a
 * batch and then deleting it removes those same rows if the table did not change in between.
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

import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;

public class GlobalLocationDao_Impl implements GlobalLocationDao {
  /**
   * Database that every statement and transaction runs against; the other fields are all built
   * from it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Inserts one TrackerGlobalLocation by binding its eleven fields in column order.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTrackerGlobalLocation;

  /**
   * Shared compiled statement: acquire it before binding and release it afterwards so the next
   * call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFirstNItems;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  public GlobalLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackerGlobalLocation = new EntityInsertionAdapter<TrackerGlobalLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an object whose id was never set does not
        // insert a row with id 0; OR ABORT makes a constraint conflict throw and undo this
        // statement.
        return "INSERT OR ABORT INTO `global_location`(`id`,`lat`,`lon`,`speed`,`height`,`nav_time`,`gps_count`,`provider`,`course`,`hdop`,`sender_settings_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerGlobalLocation value) {
        // Indices follow the placeholder order in createQuery; the two string fields that may be
        // null go through bindNull instead of bindString.
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.lat);
        stmt.bindDouble(3, value.lon);
        stmt.bindLong(4, value.speed);
        stmt.bindLong(5, value.height);
        stmt.bindLong(6, value.navTime);
        stmt.bindLong(7, value.gpsCount);
        if (value.provider == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.provider);
        }
        stmt.bindLong(9, value.course);
        stmt.bindLong(10, value.hdop);
        if (value.senderSettingsId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.senderSettingsId);
        }
      }
    };
    this.__preparedStmtOfDeleteFirstNItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Picks the n lowest ids for one sender and deletes them, for example n = 3 with ids 5, 7,
        // 9, 12 removes 5, 7 and 9.
        final String _query = "DELETE FROM global_location WHERE id IN (SELECT id from global_location WHERE sender_settings_id = ? ORDER BY id LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM global_location";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM global_location WHERE sender_settings_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(final TrackerGlobalLocation location) {
    // setTransactionSuccessful is reached only if insert does not throw; endTransaction then
    // commits, otherwise it rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrackerGlobalLocation.insert(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFirstNItems(int n, String senderSettingsId) {
    // Acquired before the transaction and released in finally after it ends, so the shared
    // statement goes back even if binding or execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFirstNItems.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null sender id binds SQL NULL, and = NULL is never true, so nothing is deleted.
      if (senderSettingsId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, senderSettingsId);
      }
      _argIndex = 2;
      // n binds as the LIMIT: 0 deletes nothing, and in SQLite a negative limit means no bound,
      // deleting every row of that sender.
      _stmt.bindLong(_argIndex, n);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFirstNItems.release(_stmt);
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM global_location";
    // The argument count 0 must match the number of placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) yields one row; the 0 fallback only covers a cursor without rows.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Cursor and pooled query are both freed even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count(String senderSettingsId) {
    final String _sql = "SELECT COUNT(*) FROM global_location WHERE sender_settings_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (senderSettingsId == null) {
      // A null id binds NULL, which the = comparison never matches, so the count is 0.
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
  public List<TrackerGlobalLocation> getFirstNItems(int n, String senderSettingsId) {
    // Same filter, order and limit as the delete statement, so the batch read here is the batch
    // deleteFirstNItems removes.
    final String _sql = "SELECT * FROM global_location WHERE sender_settings_id = ? ORDER BY id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (senderSettingsId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderSettingsId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, n);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfNavTime = _cursor.getColumnIndexOrThrow("nav_time");
      final int _cursorIndexOfGpsCount = _cursor.getColumnIndexOrThrow("gps_count");
      final int _cursorIndexOfProvider = _cursor.getColumnIndexOrThrow("provider");
      final int _cursorIndexOfCourse = _cursor.getColumnIndexOrThrow("course");
      final int _cursorIndexOfHdop = _cursor.getColumnIndexOrThrow("hdop");
      final int _cursorIndexOfSenderSettingsId = _cursor.getColumnIndexOrThrow("sender_settings_id");
      // Presized to the row count; no match yields an empty list, not null.
      final List<TrackerGlobalLocation> _result = new ArrayList<TrackerGlobalLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackerGlobalLocation _item;
        _item = new TrackerGlobalLocation();
        // Each row fills a new object field by field; id is read with getInt here.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lon = _cursor.getDouble(_cursorIndexOfLon);
        _item.speed = _cursor.getInt(_cursorIndexOfSpeed);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.navTime = _cursor.getLong(_cursorIndexOfNavTime);
        _item.gpsCount = _cursor.getInt(_cursorIndexOfGpsCount);
        _item.provider = _cursor.getString(_cursorIndexOfProvider);
        _item.course = _cursor.getInt(_cursorIndexOfCourse);
        _item.hdop = _cursor.getInt(_cursorIndexOfHdop);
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
