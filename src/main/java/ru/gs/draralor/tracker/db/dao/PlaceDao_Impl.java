/*
 * Implements PlaceDao on a Room database, storing places per sender settings id. saveList inserts
 * a whole list in one transaction with INSERT OR REPLACE, so a conflicting row is replaced and an
 * exception rolls back every place of that call. getAll rebuilds each TrackerPlace through its
 * constructor and then sets id and the geofence flag, which is stored as an integer and read back
 * through Converters.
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

import ru.gs.draralor.tracker.db.Converters;
import ru.gs.draralor.tracker.db.entity.TrackerPlace;

public class PlaceDao_Impl implements PlaceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTrackerPlace;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PlaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackerPlace = new EntityInsertionAdapter<TrackerPlace>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL for an id of 0; OR REPLACE overwrites a row that clashes on a
        // unique key.
        return "INSERT OR REPLACE INTO `place`(`id`,`place_id`,`lat`,`lon`,`radius`,`use_for_geofence`,`sender_settings_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerPlace value) {
        stmt.bindLong(1, value.id);
        if (value.placeId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.placeId);
        }
        stmt.bindDouble(3, value.lat);
        stmt.bindDouble(4, value.lon);
        stmt.bindLong(5, value.radius);
        // The geofence flag is stored as the integer Converters.toInt returns.
        stmt.bindLong(6, Converters.toInt(value.useForGeoFence));
        if (value.senderSettingsId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.senderSettingsId);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM place WHERE sender_settings_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void saveList(final List<TrackerPlace> placeList) {
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so the batch is saved completely or not at all.
      __insertionAdapterOfTrackerPlace.insert(placeList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(String senderSettingsId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null sender id binds NULL, which deletes nothing because = NULL matches no row.
      if (senderSettingsId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, senderSettingsId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TrackerPlace> getAll(String senderSettingsId) {
    final String _sql = "SELECT * FROM place WHERE sender_settings_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (senderSettingsId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderSettingsId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("place_id");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfUseForGeoFence = _cursor.getColumnIndexOrThrow("use_for_geofence");
      final int _cursorIndexOfSenderSettingsId = _cursor.getColumnIndexOrThrow("sender_settings_id");
      final List<TrackerPlace> _result = new ArrayList<TrackerPlace>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackerPlace _item;
        final String _tmpPlaceId;
        _tmpPlaceId = _cursor.getString(_cursorIndexOfPlaceId);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        final int _tmpRadius;
        _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
        final String _tmpSenderSettingsId;
        _tmpSenderSettingsId = _cursor.getString(_cursorIndexOfSenderSettingsId);
        // Five columns go through the constructor; id and the geofence flag are set afterwards
        // because the constructor takes neither.
        _item = new TrackerPlace(_tmpPlaceId,_tmpLat,_tmpLon,_tmpRadius,_tmpSenderSettingsId);
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Converters.toUseFeature reads back the integer that bind wrote with Converters.toInt.
        _item.useForGeoFence = Converters.toUseFeature(_cursor.getInt(_cursorIndexOfUseForGeoFence));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
