/*
 * Stores SenderSettings records in the sender_settings table and reads them back, using Room's
 * statement and query classes over the given RoomDatabase. save writes one record through the
 * INSERT OR REPLACE adapter inside a transaction, and get and getAll run SELECT queries and map
 * each cursor row back into objects. Each record's nested LocationCollectionSettings is stored as
 * 18 flat columns, 5 through 22, beside the four top-level ones. Converters turns its enum-like
 * and boolean fields into integers or text on the way in and back again on the way out. The read
 * side gives a null nested object only when all 18 of those columns are NULL.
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
import ru.gs.draralor.tracker.db.entity.SenderSettings;
import ru.gs.draralor.tracker.db.entity.helperClasses.LocationCollectionSettings;

/**
 * Holds no mutable state besides the database reference and the prepared adapters and statements
 * built once in the constructor, so every call goes straight to the database.
 */
public class SenderSettingsDao_Impl implements SenderSettingsDao {
  /**
   * Database that every insert, query and transaction in this class runs against; it is handed in
   * from outside and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Writes with INSERT OR REPLACE: under SQLite's REPLACE rule, a row that breaks a uniqueness
   * constraint is deleted first and the new row is inserted in its place, so save overwrites a
   * stored record instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSenderSettings;

  private final EntityInsertionAdapter __abortInsertionAdapterOfSenderSettings;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SenderSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSenderSettings = new EntityInsertionAdapter<SenderSettings>(__db) {
      @Override
      public String createQuery() {
        // The column list and the 22 placeholders must stay in the same order as the bind indexes
        // below; adding or moving a column means renumbering every bind call and the matching
        // cursor reads in get and getAll.
        return "INSERT OR REPLACE INTO `sender_settings`(`unique_id`,`glonass_id`,`host`,`port`,`updates_provider`,`lm_provider`,`fused_priority`,`use_ar`,`use_geofence`,`geofence_radius`,`use_places_for_sleep`,`sending_interval`,`still_to_sleep_threshold`,`in_place_area_for_sleep_threshold`,`max_place_r_for_geofence`,`max_accuracy_error`,`fast_act_time_int`,`fast_act_dist_int`,`walking_act_time_int`,`walking_act_dist_int`,`time_int_without_ar`,`dist_int_without_ar`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SenderSettings value) {
        // A null String is bound as SQL NULL rather than passed to bindString, because Android's
        // bindString rejects a null argument with an exception.
        if (value.uniqueId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uniqueId);
        }
        stmt.bindLong(2, value.glonassId);
        if (value.daemonHost == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.daemonHost);
        }
        stmt.bindLong(4, value.daemonPort);

        // The nested settings are flattened into columns 5 to 22. When the object is null, all 18
        // are bound NULL, which is exactly the pattern get and getAll read back as a null
        // collectionSettings.
        final LocationCollectionSettings _tmpCollectionSettings = value.collectionSettings;
        if (_tmpCollectionSettings != null) {
          // Converters.toInt stores this provider value as an integer; get and getAll reverse it
          // with Converters.toLocationsProvider, so the two conversions must stay in step.
          stmt.bindLong(5, Converters.toInt(_tmpCollectionSettings.updatesProvider));

          // lm_provider is the only nested column stored as text. The converter's result may be
          // null, in which case NULL is bound instead, and the other 17 nested columns still get
          // values.
          final String _tmp = Converters.toString(_tmpCollectionSettings.lmProvider);
          if (_tmp == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmp);
          }
          // Fused priority and the three flags go through Converters.toInt, and the read side uses
          // toFusedPriority and toBoolean on them.
          stmt.bindLong(7, Converters.toInt(_tmpCollectionSettings.fusedPriority));
          stmt.bindLong(8, Converters.toInt(_tmpCollectionSettings.useActivityRecognition));
          stmt.bindLong(9, Converters.toInt(_tmpCollectionSettings.useGeoFence));
          // The remaining nested fields are stored as plain numbers without conversion and are
          // read back with getInt.
          stmt.bindLong(10, _tmpCollectionSettings.geoFenceRadius);
          stmt.bindLong(11, Converters.toInt(_tmpCollectionSettings.usePlacesForSleep));
          stmt.bindLong(12, _tmpCollectionSettings.locationSendingInterval);
          stmt.bindLong(13, _tmpCollectionSettings.stillToSleepThreshold);
          stmt.bindLong(14, _tmpCollectionSettings.inPlaceAreaForSleepThreshold);
          stmt.bindLong(15, _tmpCollectionSettings.maxPlaceRadiusForGeoFence);
          stmt.bindLong(16, _tmpCollectionSettings.maxAccuracyError);
          stmt.bindLong(17, _tmpCollectionSettings.fastActTimeInt);
          stmt.bindLong(18, _tmpCollectionSettings.fastActDistanceInt);
          stmt.bindLong(19, _tmpCollectionSettings.walkingActTimeInt);
          stmt.bindLong(20, _tmpCollectionSettings.walkingActDistanceInt);
          stmt.bindLong(21, _tmpCollectionSettings.timeIntWithoutAr);
          stmt.bindLong(22, _tmpCollectionSettings.distanceIntWithoutAr);
        } else {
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
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
        }
      }
    };
    this.__abortInsertionAdapterOfSenderSettings = new EntityInsertionAdapter<SenderSettings>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `sender_settings`(`unique_id`,`glonass_id`,`host`,`port`,`updates_provider`,`lm_provider`,`fused_priority`,`use_ar`,`use_geofence`,`geofence_radius`,`use_places_for_sleep`,`sending_interval`,`still_to_sleep_threshold`,`in_place_area_for_sleep_threshold`,`max_place_r_for_geofence`,`max_accuracy_error`,`fast_act_time_int`,`fast_act_dist_int`,`walking_act_time_int`,`walking_act_dist_int`,`time_int_without_ar`,`dist_int_without_ar`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SenderSettings value) {
        if (value.uniqueId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uniqueId);
        }
        stmt.bindLong(2, value.glonassId);
        if (value.daemonHost == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.daemonHost);
        }
        stmt.bindLong(4, value.daemonPort);

        final LocationCollectionSettings _tmpCollectionSettings = value.collectionSettings;
        if (_tmpCollectionSettings != null) {
          stmt.bindLong(5, Converters.toInt(_tmpCollectionSettings.updatesProvider));

          final String _tmp = Converters.toString(_tmpCollectionSettings.lmProvider);
          if (_tmp == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmp);
          }
          stmt.bindLong(7, Converters.toInt(_tmpCollectionSettings.fusedPriority));
          stmt.bindLong(8, Converters.toInt(_tmpCollectionSettings.useActivityRecognition));
          stmt.bindLong(9, Converters.toInt(_tmpCollectionSettings.useGeoFence));
          stmt.bindLong(10, _tmpCollectionSettings.geoFenceRadius);
          stmt.bindLong(11, Converters.toInt(_tmpCollectionSettings.usePlacesForSleep));
          stmt.bindLong(12, _tmpCollectionSettings.locationSendingInterval);
          stmt.bindLong(13, _tmpCollectionSettings.stillToSleepThreshold);
          stmt.bindLong(14, _tmpCollectionSettings.inPlaceAreaForSleepThreshold);
          stmt.bindLong(15, _tmpCollectionSettings.maxPlaceRadiusForGeoFence);
          stmt.bindLong(16, _tmpCollectionSettings.maxAccuracyError);
          stmt.bindLong(17, _tmpCollectionSettings.fastActTimeInt);
          stmt.bindLong(18, _tmpCollectionSettings.fastActDistanceInt);
          stmt.bindLong(19, _tmpCollectionSettings.walkingActTimeInt);
          stmt.bindLong(20, _tmpCollectionSettings.walkingActDistanceInt);
          stmt.bindLong(21, _tmpCollectionSettings.timeIntWithoutAr);
          stmt.bindLong(22, _tmpCollectionSettings.distanceIntWithoutAr);
        } else {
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
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sender_settings";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sender_settings WHERE unique_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void save(SenderSettings settings) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSenderSettings.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction must run on every path, or the database would stay inside an open
      // transaction; it commits only when the successful mark was set just before.
      __db.endTransaction();
    }
  }

  @Override
  public SenderSettings get(String uniqueId) {
    final String _sql = "SELECT * FROM sender_settings WHERE unique_id = ?";
    // Takes a pooled query object sized for one argument; it has to be handed back with release in
    // the finally block below, or the pool loses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL. In SQL, unique_id = NULL is never true, so get(null) matches no
    // row and returns null.
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    // Runs the query right away on the calling thread and returns a cursor that must be closed in
    // the finally block.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once per query rather than assumed from SELECT *.
      // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a column, so a
      // schema that no longer matches these names fails here before any row is read.
      final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("unique_id");
      final int _cursorIndexOfGlonassId = _cursor.getColumnIndexOrThrow("glonass_id");
      final int _cursorIndexOfDaemonHost = _cursor.getColumnIndexOrThrow("host");
      final int _cursorIndexOfDaemonPort = _cursor.getColumnIndexOrThrow("port");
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
      // Assigned on both branches below, so the method returns exactly one value: the mapped first
      // row, or null.
      final SenderSettings _result;
      // moveToFirst returns false on an empty result, which gives null. When several rows match,
      // only the first is mapped and the rest are ignored.
      if(_cursor.moveToFirst()) {
        final LocationCollectionSettings _tmpCollectionSettings;
        // The null test for each of the 18 nested columns is taken before any of them is read, so
        // the choice of a null or a built LocationCollectionSettings rests on the row alone.
        final boolean _cursorIndexOfUpdatesProviderIsNull = _cursor.isNull(_cursorIndexOfUpdatesProvider);
        final boolean _cursorIndexOfLmProviderIsNull = _cursor.isNull(_cursorIndexOfLmProvider);
        final boolean _cursorIndexOfFusedPriorityIsNull = _cursor.isNull(_cursorIndexOfFusedPriority);
        final boolean _cursorIndexOfUseActivityRecognitionIsNull = _cursor.isNull(_cursorIndexOfUseActivityRecognition);
        final boolean _cursorIndexOfUseGeoFenceIsNull = _cursor.isNull(_cursorIndexOfUseGeoFence);
        final boolean _cursorIndexOfGeoFenceRadiusIsNull = _cursor.isNull(_cursorIndexOfGeoFenceRadius);
        final boolean _cursorIndexOfUsePlacesForSleepIsNull = _cursor.isNull(_cursorIndexOfUsePlacesForSleep);
        final boolean _cursorIndexOfLocationSendingIntervalIsNull = _cursor.isNull(_cursorIndexOfLocationSendingInterval);
        final boolean _cursorIndexOfStillToSleepThresholdIsNull = _cursor.isNull(_cursorIndexOfStillToSleepThreshold);
        final boolean _cursorIndexOfInPlaceAreaForSleepThresholdIsNull = _cursor.isNull(_cursorIndexOfInPlaceAreaForSleepThreshold);
        final boolean _cursorIndexOfMaxPlaceRadiusForGeoFenceIsNull = _cursor.isNull(_cursorIndexOfMaxPlaceRadiusForGeoFence);
        final boolean _cursorIndexOfMaxAccuracyErrorIsNull = _cursor.isNull(_cursorIndexOfMaxAccuracyError);
        final boolean _cursorIndexOfFastActTimeIntIsNull = _cursor.isNull(_cursorIndexOfFastActTimeInt);
        final boolean _cursorIndexOfFastActDistanceIntIsNull = _cursor.isNull(_cursorIndexOfFastActDistanceInt);
        final boolean _cursorIndexOfWalkingActTimeIntIsNull = _cursor.isNull(_cursorIndexOfWalkingActTimeInt);
        final boolean _cursorIndexOfWalkingActDistanceIntIsNull = _cursor.isNull(_cursorIndexOfWalkingActDistanceInt);
        final boolean _cursorIndexOfTimeIntWithoutArIsNull = _cursor.isNull(_cursorIndexOfTimeIntWithoutAr);
        final boolean _cursorIndexOfDistanceIntWithoutArIsNull = _cursor.isNull(_cursorIndexOfDistanceIntWithoutAr);
        // Gives a null nested object only when all 18 columns are NULL, matching how bind writes a
        // null collectionSettings. If even one column holds a value, for example lm_provider
        // alone, an object is built and every field is still read from its own column.
        if (_cursorIndexOfUpdatesProviderIsNull && _cursorIndexOfLmProviderIsNull && _cursorIndexOfFusedPriorityIsNull && _cursorIndexOfUseActivityRecognitionIsNull && _cursorIndexOfUseGeoFenceIsNull && _cursorIndexOfGeoFenceRadiusIsNull && _cursorIndexOfUsePlacesForSleepIsNull && _cursorIndexOfLocationSendingIntervalIsNull && _cursorIndexOfStillToSleepThresholdIsNull && _cursorIndexOfInPlaceAreaForSleepThresholdIsNull && _cursorIndexOfMaxPlaceRadiusForGeoFenceIsNull && _cursorIndexOfMaxAccuracyErrorIsNull && _cursorIndexOfFastActTimeIntIsNull && _cursorIndexOfFastActDistanceIntIsNull && _cursorIndexOfWalkingActTimeIntIsNull && _cursorIndexOfWalkingActDistanceIntIsNull && _cursorIndexOfTimeIntWithoutArIsNull && _cursorIndexOfDistanceIntWithoutArIsNull) {
          _tmpCollectionSettings = null;
        } else {
          // Built with the no-argument constructor and filled field by field, each read being the
          // reverse of the matching bind call in the insertion adapter.
          _tmpCollectionSettings = new LocationCollectionSettings();
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfUpdatesProvider);
          // Integer from the column turned back into the provider value by
          // Converters.toLocationsProvider, mirroring Converters.toInt on the write side.
          _tmpCollectionSettings.updatesProvider = Converters.toLocationsProvider(_tmp);
          final String _tmp_1;
          // getString yields null for a NULL column, and that null is passed to
          // Converters.toLmProvider as is.
          _tmp_1 = _cursor.getString(_cursorIndexOfLmProvider);
          _tmpCollectionSettings.lmProvider = Converters.toLmProvider(_tmp_1);
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfFusedPriority);
          _tmpCollectionSettings.fusedPriority = Converters.toFusedPriority(_tmp_2);
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfUseActivityRecognition);
          // Flags are stored as integers and turned back by Converters.toBoolean, the reverse of
          // Converters.toInt used when binding.
          _tmpCollectionSettings.useActivityRecognition = Converters.toBoolean(_tmp_3);
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfUseGeoFence);
          _tmpCollectionSettings.useGeoFence = Converters.toBoolean(_tmp_4);
          // Plain numeric fields need no converter: bindLong stored them and getInt reads them
          // back.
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
        // The four top-level columns are read after the nested object is decided and are filled
        // whichever branch ran, so a record with no collection settings still keeps its id, host
        // and port.
        _result = new SenderSettings();
        _result.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        // glonass_id is read with getLong, matching bindLong on write; reading it with getInt
        // would cut off values wider than 32 bits.
        _result.glonassId = _cursor.getLong(_cursorIndexOfGlonassId);
        _result.daemonHost = _cursor.getString(_cursorIndexOfDaemonHost);
        _result.daemonPort = _cursor.getInt(_cursorIndexOfDaemonPort);
        _result.collectionSettings = _tmpCollectionSettings;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool. Both steps run in
      // finally, so an exception during mapping, such as a missing column, still frees them.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SenderSettings> getAll() {
    final String _sql = "SELECT * FROM sender_settings";
    // Zero arguments because the query has no placeholders; the pooled object still has to be
    // released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("unique_id");
      final int _cursorIndexOfGlonassId = _cursor.getColumnIndexOrThrow("glonass_id");
      final int _cursorIndexOfDaemonHost = _cursor.getColumnIndexOrThrow("host");
      final int _cursorIndexOfDaemonPort = _cursor.getColumnIndexOrThrow("port");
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
      // Sized from the row count up front. An empty table gives an empty list, never null.
      final List<SenderSettings> _result = new ArrayList<SenderSettings>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once. The
      // query has no ORDER BY, so list order is whatever order SQLite returns.
      while(_cursor.moveToNext()) {
        final SenderSettings _item;
        final LocationCollectionSettings _tmpCollectionSettings;
        // Same row-by-row null test as in get, redone for each row so that one row's result never
        // carries over to the next.
        final boolean _cursorIndexOfUpdatesProviderIsNull = _cursor.isNull(_cursorIndexOfUpdatesProvider);
        final boolean _cursorIndexOfLmProviderIsNull = _cursor.isNull(_cursorIndexOfLmProvider);
        final boolean _cursorIndexOfFusedPriorityIsNull = _cursor.isNull(_cursorIndexOfFusedPriority);
        final boolean _cursorIndexOfUseActivityRecognitionIsNull = _cursor.isNull(_cursorIndexOfUseActivityRecognition);
        final boolean _cursorIndexOfUseGeoFenceIsNull = _cursor.isNull(_cursorIndexOfUseGeoFence);
        final boolean _cursorIndexOfGeoFenceRadiusIsNull = _cursor.isNull(_cursorIndexOfGeoFenceRadius);
        final boolean _cursorIndexOfUsePlacesForSleepIsNull = _cursor.isNull(_cursorIndexOfUsePlacesForSleep);
        final boolean _cursorIndexOfLocationSendingIntervalIsNull = _cursor.isNull(_cursorIndexOfLocationSendingInterval);
        final boolean _cursorIndexOfStillToSleepThresholdIsNull = _cursor.isNull(_cursorIndexOfStillToSleepThreshold);
        final boolean _cursorIndexOfInPlaceAreaForSleepThresholdIsNull = _cursor.isNull(_cursorIndexOfInPlaceAreaForSleepThreshold);
        final boolean _cursorIndexOfMaxPlaceRadiusForGeoFenceIsNull = _cursor.isNull(_cursorIndexOfMaxPlaceRadiusForGeoFence);
        final boolean _cursorIndexOfMaxAccuracyErrorIsNull = _cursor.isNull(_cursorIndexOfMaxAccuracyError);
        final boolean _cursorIndexOfFastActTimeIntIsNull = _cursor.isNull(_cursorIndexOfFastActTimeInt);
        final boolean _cursorIndexOfFastActDistanceIntIsNull = _cursor.isNull(_cursorIndexOfFastActDistanceInt);
        final boolean _cursorIndexOfWalkingActTimeIntIsNull = _cursor.isNull(_cursorIndexOfWalkingActTimeInt);
        final boolean _cursorIndexOfWalkingActDistanceIntIsNull = _cursor.isNull(_cursorIndexOfWalkingActDistanceInt);
        final boolean _cursorIndexOfTimeIntWithoutArIsNull = _cursor.isNull(_cursorIndexOfTimeIntWithoutAr);
        final boolean _cursorIndexOfDistanceIntWithoutArIsNull = _cursor.isNull(_cursorIndexOfDistanceIntWithoutAr);
        // Same rule as get: only a row with all 18 nested columns NULL gives a null
        // collectionSettings; a row with any of them set gets a built object.
        if (_cursorIndexOfUpdatesProviderIsNull && _cursorIndexOfLmProviderIsNull && _cursorIndexOfFusedPriorityIsNull && _cursorIndexOfUseActivityRecognitionIsNull && _cursorIndexOfUseGeoFenceIsNull && _cursorIndexOfGeoFenceRadiusIsNull && _cursorIndexOfUsePlacesForSleepIsNull && _cursorIndexOfLocationSendingIntervalIsNull && _cursorIndexOfStillToSleepThresholdIsNull && _cursorIndexOfInPlaceAreaForSleepThresholdIsNull && _cursorIndexOfMaxPlaceRadiusForGeoFenceIsNull && _cursorIndexOfMaxAccuracyErrorIsNull && _cursorIndexOfFastActTimeIntIsNull && _cursorIndexOfFastActDistanceIntIsNull && _cursorIndexOfWalkingActTimeIntIsNull && _cursorIndexOfWalkingActDistanceIntIsNull && _cursorIndexOfTimeIntWithoutArIsNull && _cursorIndexOfDistanceIntWithoutArIsNull) {
          _tmpCollectionSettings = null;
        } else {
          _tmpCollectionSettings = new LocationCollectionSettings();
          final int _tmp;
          // Each nested field is rebuilt with the same converter or plain getInt as in get, so any
          // change to the stored form of a field must be made in bind, get and here together.
          _tmp = _cursor.getInt(_cursorIndexOfUpdatesProvider);
          _tmpCollectionSettings.updatesProvider = Converters.toLocationsProvider(_tmp);
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfLmProvider);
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
        // A new SenderSettings is created for every row, so the list never holds the same object
        // twice.
        _item = new SenderSettings();
        _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        _item.glonassId = _cursor.getLong(_cursorIndexOfGlonassId);
        _item.daemonHost = _cursor.getString(_cursorIndexOfDaemonHost);
        _item.daemonPort = _cursor.getInt(_cursorIndexOfDaemonPort);
        _item.collectionSettings = _tmpCollectionSettings;
        // Rows are added in cursor order, so list size equals the number of rows in the table when
        // the query ran.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query object only after the cursor is closed, on both normal and
      // exceptional exit.
      _statement.release();
    }
  }
}
