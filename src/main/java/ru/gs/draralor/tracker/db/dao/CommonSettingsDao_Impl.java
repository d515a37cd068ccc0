/*
 * Implements CommonSettingsDao with Room for the `common_settings` table. get() reads one row and
 * rebuilds a CommonSettings and its embedded LocationCollectionSettings. Enum and boolean fields
 * go through Converters on the way in and out. The constructor also builds an INSERT OR REPLACE
 * adapter and a delete-all statement on the same RoomDatabase handle. All of them run against the
 * single `__db` passed in. A missing row comes back as null. An embedded object whose columns are
 * all NULL comes back as a null collectionSettings.
 */
package ru.gs.draralor.tracker.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import ru.gs.draralor.tracker.db.Converters;
import ru.gs.draralor.tracker.db.entity.CommonSettings;
import ru.gs.draralor.tracker.db.entity.helperClasses.LocationCollectionSettings;

@SuppressWarnings("unchecked")
public class CommonSettingsDao_Impl implements CommonSettingsDao {
  /**
   * Database handle that every query, statement and transaction in this class runs on.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCommonSettings;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CommonSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each '?' in the insert query maps in order to a bind index in bind(): `id` is 1, and the 18
    // embedded columns are 2 to 19. Any column added or reordered must shift both together.
    this.__insertionAdapterOfCommonSettings = new EntityInsertionAdapter<CommonSettings>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE swaps out an existing row on a key conflict instead of failing.
        // nullif(?, 0) turns an id of 0 into NULL, so the database picks the key rather than
        // storing 0.
        return "INSERT OR REPLACE INTO `common_settings`(`id`,`updates_provider`,`lm_provider`,`fused_priority`,`use_ar`,`use_geofence`,`geofence_radius`,`use_places_for_sleep`,`sending_interval`,`still_to_sleep_threshold`,`in_place_area_for_sleep_threshold`,`max_place_r_for_geofence`,`max_accuracy_error`,`fast_act_time_int`,`fast_act_dist_int`,`walking_act_time_int`,`walking_act_dist_int`,`time_int_without_ar`,`dist_int_without_ar`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommonSettings value) {
        stmt.bindLong(1, value.id);
        final LocationCollectionSettings _tmpCollectionSettings = value.collectionSettings;
        // A null collectionSettings binds NULL to all 18 embedded columns in the else branch.
        // get() treats a row with all of them NULL as a null collectionSettings, so the null
        // round-trips.
        if (_tmpCollectionSettings != null) {
          // Enum and boolean fields are stored as integers through Converters.toInt. get()
          // reverses this with the matching Converters.toX methods, so the two must stay in step.
          stmt.bindLong(2, Converters.toInt(_tmpCollectionSettings.updatesProvider));
          final String _tmp;
          // lmProvider is the one embedded field stored as text. A null result from the converter
          // is bound as SQL NULL rather than passed to bindString.
          _tmp = Converters.toString(_tmpCollectionSettings.lmProvider);
          if (_tmp == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmp);
          }
          stmt.bindLong(4, Converters.toInt(_tmpCollectionSettings.fusedPriority));
          stmt.bindLong(5, Converters.toInt(_tmpCollectionSettings.useActivityRecognition));
          stmt.bindLong(6, Converters.toInt(_tmpCollectionSettings.useGeoFence));
          // Plain int fields are widened to long for bindLong without conversion. get() reads them
          // back with getInt.
          stmt.bindLong(7, _tmpCollectionSettings.geoFenceRadius);
          stmt.bindLong(8, Converters.toInt(_tmpCollectionSettings.usePlacesForSleep));
          stmt.bindLong(9, _tmpCollectionSettings.locationSendingInterval);
          stmt.bindLong(10, _tmpCollectionSettings.stillToSleepThreshold);
          stmt.bindLong(11, _tmpCollectionSettings.inPlaceAreaForSleepThreshold);
          stmt.bindLong(12, _tmpCollectionSettings.maxPlaceRadiusForGeoFence);
          stmt.bindLong(13, _tmpCollectionSettings.maxAccuracyError);
          stmt.bindLong(14, _tmpCollectionSettings.fastActTimeInt);
          stmt.bindLong(15, _tmpCollectionSettings.fastActDistanceInt);
          stmt.bindLong(16, _tmpCollectionSettings.walkingActTimeInt);
          stmt.bindLong(17, _tmpCollectionSettings.walkingActDistanceInt);
          stmt.bindLong(18, _tmpCollectionSettings.timeIntWithoutAr);
          stmt.bindLong(19, _tmpCollectionSettings.distanceIntWithoutAr);
        } else {
          stmt.bindNull(2);
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
      }
    };
    // Shared statement compiled once and reused through acquire/release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM common_settings";
        return _query;
      }
    };
  }

  @Override
  public CommonSettings get() {
    // LIMIT 1 returns at most one row. With no ORDER BY, which row comes back when the table holds
    // several is left to SQLite.
    final String _sql = "SELECT * FROM common_settings LIMIT 1";
    // Zero bind arguments; the pooled query object is handed back by release() in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before reading the row. getColumnIndexOrThrow
      // throws IllegalArgumentException if a column is missing from the result.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUpdatesProvider = _cursor.getColumnIndexOrThrow("updates_provider");
      final int _cursorIndexOfLmProvider = _cursor.getColumnIndexOrThrow("lm_provider");
      final int _cursorIndexOfFusedPriority = _cursor.getColumnIndexOrThrow("fused_priority");
      final int _cursorIndexOfUseActivityRecognition = _cursor.getColumnIndexOrThrow("use_ar");
      final int _cursorIndexOfUseGeoFence = _cursor.getColumnIndexOrThrow("use_geofence");
      final int _cursorIndexOfGeoFenceRadius = _cursor.getColumnIndexOrThrow("geofence_radius");
      final int _cursorIndexOfUsePlacesForSleep = _cursor.getColumnIndexOrThrow("use_places_for_sleep");
      final int _cursorIndexOfLocationSendingInterval = _cursor.getColumnIndexOrThrow("sending_interval");
      final int _cursorIndexOfStillToSleepThreshold = _cursor.getColumnIndexOrThrow("still_to_sleep_threshold");
      final int _cursorIndexOfInPlaceAreaForSleepThreshold = _cursor.getColumnIndexOrThrow("in_place_area_for_sleep_threshold");
      final int _cursorIndexOfMaxPlaceRadiusForGeoFence = _cursor.getColumnIndexOrThrow("max_place_r_for_geofence");
      final int _cursorIndexOfMaxAccuracyError = _cursor.getColumnIndexOrThrow("max_accuracy_error");
      final int _cursorIndexOfFastActTimeInt = _cursor.getColumnIndexOrThrow("fast_act_time_int");
      final int _cursorIndexOfFastActDistanceInt = _cursor.getColumnIndexOrThrow("fast_act_dist_int");
      final int _cursorIndexOfWalkingActTimeInt = _cursor.getColumnIndexOrThrow("walking_act_time_int");
      final int _cursorIndexOfWalkingActDistanceInt = _cursor.getColumnIndexOrThrow("walking_act_dist_int");
      final int _cursorIndexOfTimeIntWithoutAr = _cursor.getColumnIndexOrThrow("time_int_without_ar");
      final int _cursorIndexOfDistanceIntWithoutAr = _cursor.getColumnIndexOrThrow("dist_int_without_ar");
      final CommonSettings _result;
      // moveToFirst() is false on an empty table, which makes get() return null instead of an
      // empty CommonSettings.
      if(_cursor.moveToFirst()) {
        final LocationCollectionSettings _tmpCollectionSettings;
        // The embedded object is left null only when every one of its 18 columns is NULL. If even
        // one holds a value, a LocationCollectionSettings is built and all columns are read.
        if (_cursor.isNull(_cursorIndexOfUpdatesProvider) && _cursor.isNull(_cursorIndexOfLmProvider) && _cursor.isNull(_cursorIndexOfFusedPriority) && _cursor.isNull(_cursorIndexOfUseActivityRecognition) && _cursor.isNull(_cursorIndexOfUseGeoFence) && _cursor.isNull(_cursorIndexOfGeoFenceRadius) && _cursor.isNull(_cursorIndexOfUsePlacesForSleep) && _cursor.isNull(_cursorIndexOfLocationSendingInterval) && _cursor.isNull(_cursorIndexOfStillToSleepThreshold) && _cursor.isNull(_cursorIndexOfInPlaceAreaForSleepThreshold) && _cursor.isNull(_cursorIndexOfMaxPlaceRadiusForGeoFence) && _cursor.isNull(_cursorIndexOfMaxAccuracyError) && _cursor.isNull(_cursorIndexOfFastActTimeInt) && _cursor.isNull(_cursorIndexOfFastActDistanceInt) && _cursor.isNull(_cursorIndexOfWalkingActTimeInt) && _cursor.isNull(_cursorIndexOfWalkingActDistanceInt) && _cursor.isNull(_cursorIndexOfTimeIntWithoutAr) && _cursor.isNull(_cursorIndexOfDistanceIntWithoutAr)) {
          _tmpCollectionSettings = null;
        } else {
          _tmpCollectionSettings = new LocationCollectionSettings();
          final int _tmp;
          // Stored integers go back through Converters into the enum and boolean types that bind()
          // wrote with Converters.toInt.
          _tmp = _cursor.getInt(_cursorIndexOfUpdatesProvider);
          _tmpCollectionSettings.updatesProvider = Converters.toLocationsProvider(_tmp);
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfLmProvider);
          // lmProvider is read as a string, matching the text binding used on insert.
          _tmpCollectionSettings.lmProvider = Converters.toLmProvider(_tmp_1);
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfFusedPriority);
          _tmpCollectionSettings.fusedPriority = Converters.toFusedPriority(_tmp_2);
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfUseActivityRecognition);
          _tmpCollectionSettings.useActivityRecognition = Converters.toBoolean(_tmp_3);
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfUseGeoFence);
          _tmpCollectionSettings.useGeoFence = Converters.toBoolean(_tmp_4);
          _tmpCollectionSettings.geoFenceRadius = _cursor.getInt(_cursorIndexOfGeoFenceRadius);
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfUsePlacesForSleep);
          _tmpCollectionSettings.usePlacesForSleep = Converters.toBoolean(_tmp_5);
          _tmpCollectionSettings.locationSendingInterval = _cursor.getInt(_cursorIndexOfLocationSendingInterval);
          _tmpCollectionSettings.stillToSleepThreshold = _cursor.getInt(_cursorIndexOfStillToSleepThreshold);
          _tmpCollectionSettings.inPlaceAreaForSleepThreshold = _cursor.getInt(_cursorIndexOfInPlaceAreaForSleepThreshold);
          _tmpCollectionSettings.maxPlaceRadiusForGeoFence = _cursor.getInt(_cursorIndexOfMaxPlaceRadiusForGeoFence);
          _tmpCollectionSettings.maxAccuracyError = _cursor.getInt(_cursorIndexOfMaxAccuracyError);
          _tmpCollectionSettings.fastActTimeInt = _cursor.getInt(_cursorIndexOfFastActTimeInt);
          _tmpCollectionSettings.fastActDistanceInt = _cursor.getInt(_cursorIndexOfFastActDistanceInt);
          _tmpCollectionSettings.walkingActTimeInt = _cursor.getInt(_cursorIndexOfWalkingActTimeInt);
          _tmpCollectionSettings.walkingActDistanceInt = _cursor.getInt(_cursorIndexOfWalkingActDistanceInt);
          _tmpCollectionSettings.timeIntWithoutAr = _cursor.getInt(_cursorIndexOfTimeIntWithoutAr);
          _tmpCollectionSettings.distanceIntWithoutAr = _cursor.getInt(_cursorIndexOfDistanceIntWithoutAr);
        }
        // The outer CommonSettings is always created for a found row. Its id is read whether or
        // not collectionSettings ended up null.
        _result = new CommonSettings();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.collectionSettings = _tmpCollectionSettings;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even if mapping throws. The cursor is closed and the pooled statement returned before
      // the exception propagates.
      _cursor.close();
      _statement.release();
    }
  }
}
