/*
 * Implements LocalLocationDao on a Room database: a fix is inserted with its ten columns bound in
 * order, the whole table can be cleared, and one sender's fixes are read back within a
 * navigation-time window. Each write wraps its statement in a transaction that commits only when
 * execution reaches setTransactionSuccessful without an exception. The delete statement is
 * compiled once and shared, so it is acquired and released around each call, and reads borrow a
 * pooled query that is released together with its cursor.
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

import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;

public class LocalLocationDao_Impl implements LocalLocationDao {
  private final RoomDatabase __db;

  /**
   * Binds a TrackerLocalLocation to the ten-column insert; this table has accuracy where the
   * global one has course and hdop.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTrackerLocalLocation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  public LocalLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackerLocalLocation = new EntityInsertionAdapter<TrackerLocalLocation>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is stored as NULL through nullif, and OR ABORT makes a constraint conflict
        // throw.
        return "INSERT OR ABORT INTO `local_location`(`id`,`lat`,`lon`,`speed`,`height`,`nav_time`,`gps_count`,`provider`,`accuracy`,`sender_settings_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerLocalLocation value) {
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
        // Placeholder 9 is accuracy and 10 the sender id; the order must match the column list in
        // createQuery.
        stmt.bindLong(9, value.accuracy);
        if (value.senderSettingsId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.senderSettingsId);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_location";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_location WHERE sender_settings_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(final TrackerLocalLocation location) {
    // An aborted insert throws, skipping setTransactionSuccessful, so endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrackerLocalLocation.insert(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired outside the try and released after endTransaction, so the shared statement is
    // returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TrackerLocalLocation> getLocationsByTime(long dateFrom, long dateTo,
      String senderSettingsId) {
    final String _sql = "SELECT * FROM local_location WHERE nav_time BETWEEN ? AND ? AND sender_settings_id = ?";
    // Three placeholders: the two time bounds, then the sender id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dateFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dateTo);
    _argIndex = 3;
    // A null sender id binds NULL, and = NULL matches no row, so the list comes back empty.
    if (senderSettingsId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderSettingsId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are resolved by name once; a missing one throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfNavTime = _cursor.getColumnIndexOrThrow("nav_time");
      final int _cursorIndexOfGpsCount = _cursor.getColumnIndexOrThrow("gps_count");
      final int _cursorIndexOfProvider = _cursor.getColumnIndexOrThrow("provider");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final int _cursorIndexOfSenderSettingsId = _cursor.getColumnIndexOrThrow("sender_settings_id");
      // Rows are copied into a presized list; no match gives an empty list.
      final List<TrackerLocalLocation> _result = new ArrayList<TrackerLocalLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackerLocalLocation _item;
        _item = new TrackerLocalLocation();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lon = _cursor.getDouble(_cursorIndexOfLon);
        _item.speed = _cursor.getInt(_cursorIndexOfSpeed);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.navTime = _cursor.getLong(_cursorIndexOfNavTime);
        _item.gpsCount = _cursor.getInt(_cursorIndexOfGpsCount);
        _item.provider = _cursor.getString(_cursorIndexOfProvider);
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
        _item.senderSettingsId = _cursor.getString(_cursorIndexOfSenderSettingsId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are freed even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
