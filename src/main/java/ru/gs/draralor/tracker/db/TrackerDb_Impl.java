/*
 * Builds the SQLite schema for seven tables and hands out one DAO per table, all sharing this
 * database instance. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens
 * and validates the tables. It returns the SupportSQLiteOpenHelper that the RoomDatabase base
 * class uses for every connection. createInvalidationTracker names the same seven tables, so
 * queries on any of them can be observed for changes. Each DAO accessor creates its implementation
 * lazily, once, and then returns that same object. Each DAO implementation receives this instance
 * and works through its shared helper and tracker.
 */
package ru.gs.draralor.tracker.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

import ru.gs.draralor.tracker.db.dao.CommonSettingsDao;
import ru.gs.draralor.tracker.db.dao.CommonSettingsDao_Impl;
import ru.gs.draralor.tracker.db.dao.GaugeDataDao;
import ru.gs.draralor.tracker.db.dao.GaugeDataDao_Impl;
import ru.gs.draralor.tracker.db.dao.GlobalLocationDao;
import ru.gs.draralor.tracker.db.dao.GlobalLocationDao_Impl;
import ru.gs.draralor.tracker.db.dao.LocalLocationDao;
import ru.gs.draralor.tracker.db.dao.LocalLocationDao_Impl;
import ru.gs.draralor.tracker.db.dao.PlaceDao;
import ru.gs.draralor.tracker.db.dao.PlaceDao_Impl;
import ru.gs.draralor.tracker.db.dao.SenderSettingsDao;
import ru.gs.draralor.tracker.db.dao.SenderSettingsDao_Impl;
import ru.gs.draralor.tracker.db.dao.TrackerLogDao;
import ru.gs.draralor.tracker.db.dao.TrackerLogDao_Impl;

@SuppressWarnings("unchecked")
public class TrackerDb_Impl extends TrackerDb {
  /**
   * Each DAO field starts null and is set at most once, under the lock on this instance; volatile
   * lets the unlocked fast path in the accessors see a fully built object.
   */
  private volatile GlobalLocationDao _globalLocationDao;

  private volatile LocalLocationDao _localLocationDao;

  private volatile GaugeDataDao _gaugeDataDao;

  private volatile PlaceDao _placeDao;

  private volatile SenderSettingsDao _senderSettingsDao;

  private volatile CommonSettingsDao _commonSettingsDao;

  private volatile TrackerLogDao _trackerLogDao;

  /**
   * Runs when the base class initialises from the configuration; the schema callbacks below fire
   * only when the returned helper first opens a connection.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 6 is the schema version. RoomOpenHelper compares it with the file's version to
    // choose create, migrate or open. The string argument must stay identical to the literal
    // inserted into room_master_table in createAllTables, because the helper checks the stored
    // value against it on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The id values come from AUTOINCREMENT. provider and sender_settings_id are the only
        // nullable columns, matching the false notNull flags that validateMigration expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `global_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `speed` INTEGER NOT NULL, `height` INTEGER NOT NULL, `nav_time` INTEGER NOT NULL, `gps_count` INTEGER NOT NULL, `provider` TEXT, `course` INTEGER NOT NULL, `hdop` INTEGER NOT NULL, `sender_settings_id` TEXT)");
        // data is an unconstrained BLOB, so a row may carry null in both data and
        // sender_settings_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gauge_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` BLOB, `sender_settings_id` TEXT)");
        // Same shape as global_location, except course and hdop are replaced by a single NOT NULL
        // accuracy column, for 10 columns in total.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `speed` INTEGER NOT NULL, `height` INTEGER NOT NULL, `nav_time` INTEGER NOT NULL, `gps_count` INTEGER NOT NULL, `provider` TEXT, `accuracy` INTEGER NOT NULL, `sender_settings_id` TEXT)");
        // use_for_geofence is a nullable INTEGER, so it can hold null as well as a number; radius,
        // lat and lon are required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `place` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `place_id` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `radius` INTEGER NOT NULL, `use_for_geofence` INTEGER, `sender_settings_id` TEXT)");
        // Unlike the other tables, the key is the caller-supplied TEXT unique_id rather than an
        // AUTOINCREMENT id, so inserting a duplicate unique_id hits the primary key constraint.
        // All settings columns after port are nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sender_settings` (`unique_id` TEXT NOT NULL, `glonass_id` INTEGER NOT NULL, `host` TEXT, `port` INTEGER NOT NULL, `updates_provider` INTEGER, `lm_provider` TEXT, `fused_priority` INTEGER, `use_ar` INTEGER, `use_geofence` INTEGER, `geofence_radius` INTEGER, `use_places_for_sleep` INTEGER, `sending_interval` INTEGER, `still_to_sleep_threshold` INTEGER, `in_place_area_for_sleep_threshold` INTEGER, `max_place_r_for_geofence` INTEGER, `max_accuracy_error` INTEGER, `fast_act_time_int` INTEGER, `fast_act_dist_int` INTEGER, `walking_act_time_int` INTEGER, `walking_act_dist_int` INTEGER, `time_int_without_ar` INTEGER, `dist_int_without_ar` INTEGER, PRIMARY KEY(`unique_id`))");
        // date is a required INTEGER. sender_id here is named differently from the
        // sender_settings_id columns in the other tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tracker_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `value` TEXT, `sender_id` TEXT)");
        // Holds the same 18 optional settings columns as sender_settings, without unique_id,
        // glonass_id, host and port, and keyed by an AUTOINCREMENT id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `common_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `updates_provider` INTEGER, `lm_provider` TEXT, `fused_priority` INTEGER, `use_ar` INTEGER, `use_geofence` INTEGER, `geofence_radius` INTEGER, `use_places_for_sleep` INTEGER, `sending_interval` INTEGER, `still_to_sleep_threshold` INTEGER, `in_place_area_for_sleep_threshold` INTEGER, `max_place_r_for_geofence` INTEGER, `max_accuracy_error` INTEGER, `fast_act_time_int` INTEGER, `fast_act_dist_int` INTEGER, `walking_act_time_int` INTEGER, `walking_act_dist_int` INTEGER, `time_int_without_ar` INTEGER, `dist_int_without_ar` INTEGER)");
        // room_master_table is not created with backticks and is not listed in dropAllTables or
        // the invalidation tracker.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id 42 keeps a single row, so running createAllTables
        // again overwrites the stored string instead of adding another row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cec5e833a158a6c6d41a9a69693ae340\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `global_location`");
        _db.execSQL("DROP TABLE IF EXISTS `gauge_data`");
        _db.execSQL("DROP TABLE IF EXISTS `local_location`");
        _db.execSQL("DROP TABLE IF EXISTS `place`");
        _db.execSQL("DROP TABLE IF EXISTS `sender_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `tracker_log`");
        _db.execSQL("DROP TABLE IF EXISTS `common_settings`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was added to the builder; iterating by index over
        // the cached size avoids an iterator allocation.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // Prepares change tracking on this connection before user onOpen callbacks run, so
        // callbacks see a working tracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The map capacity equals the column count, 11 here. Each Column records name, declared
        // type, NOT NULL flag and primary key position, where 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsGlobalLocation = new HashMap<String, TableInfo.Column>(11);
        // For example, ("id", "INTEGER", true, 1) means an INTEGER NOT NULL column that is the
        // first primary key column, matching `id` INTEGER PRIMARY KEY in createAllTables.
        _columnsGlobalLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGlobalLocation.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsGlobalLocation.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
        _columnsGlobalLocation.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0));
        _columnsGlobalLocation.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsGlobalLocation.put("nav_time", new TableInfo.Column("nav_time", "INTEGER", true, 0));
        _columnsGlobalLocation.put("gps_count", new TableInfo.Column("gps_count", "INTEGER", true, 0));
        _columnsGlobalLocation.put("provider", new TableInfo.Column("provider", "TEXT", false, 0));
        _columnsGlobalLocation.put("course", new TableInfo.Column("course", "INTEGER", true, 0));
        _columnsGlobalLocation.put("hdop", new TableInfo.Column("hdop", "INTEGER", true, 0));
        _columnsGlobalLocation.put("sender_settings_id", new TableInfo.Column("sender_settings_id", "TEXT", false, 0));
        // Empty sets mean no foreign keys and no indices are expected. Adding an index in a
        // migration without changing these sets would make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGlobalLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGlobalLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGlobalLocation = new TableInfo("global_location", _columnsGlobalLocation, _foreignKeysGlobalLocation, _indicesGlobalLocation);
        final TableInfo _existingGlobalLocation = TableInfo.read(_db, "global_location");
        // Equality covers the table name, columns, foreign keys and indices. A single changed
        // type, nullability or key position aborts opening with the exception below.
        if (! _infoGlobalLocation.equals(_existingGlobalLocation)) {
          throw new IllegalStateException("Migration didn't properly handle global_location(ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation).\n"
                  + " Expected:\n" + _infoGlobalLocation + "\n"
                  + " Found:\n" + _existingGlobalLocation);
        }
        // Three expected columns. data is declared as BLOB with notNull false, matching the
        // unconstrained BLOB in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsGaugeData = new HashMap<String, TableInfo.Column>(3);
        _columnsGaugeData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGaugeData.put("data", new TableInfo.Column("data", "BLOB", false, 0));
        _columnsGaugeData.put("sender_settings_id", new TableInfo.Column("sender_settings_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGaugeData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGaugeData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGaugeData = new TableInfo("gauge_data", _columnsGaugeData, _foreignKeysGaugeData, _indicesGaugeData);
        final TableInfo _existingGaugeData = TableInfo.read(_db, "gauge_data");
        if (! _infoGaugeData.equals(_existingGaugeData)) {
          throw new IllegalStateException("Migration didn't properly handle gauge_data(ru.gs.draralor.tracker.db.entity.GaugeData).\n"
                  + " Expected:\n" + _infoGaugeData + "\n"
                  + " Found:\n" + _existingGaugeData);
        }
        // Ten columns. accuracy must be NOT NULL, since it is flagged true here just as in the
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsLocalLocation = new HashMap<String, TableInfo.Column>(10);
        _columnsLocalLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLocalLocation.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsLocalLocation.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
        _columnsLocalLocation.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0));
        _columnsLocalLocation.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsLocalLocation.put("nav_time", new TableInfo.Column("nav_time", "INTEGER", true, 0));
        _columnsLocalLocation.put("gps_count", new TableInfo.Column("gps_count", "INTEGER", true, 0));
        _columnsLocalLocation.put("provider", new TableInfo.Column("provider", "TEXT", false, 0));
        _columnsLocalLocation.put("accuracy", new TableInfo.Column("accuracy", "INTEGER", true, 0));
        _columnsLocalLocation.put("sender_settings_id", new TableInfo.Column("sender_settings_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalLocation = new TableInfo("local_location", _columnsLocalLocation, _foreignKeysLocalLocation, _indicesLocalLocation);
        final TableInfo _existingLocalLocation = TableInfo.read(_db, "local_location");
        if (! _infoLocalLocation.equals(_existingLocalLocation)) {
          throw new IllegalStateException("Migration didn't properly handle local_location(ru.gs.draralor.tracker.db.entity.TrackerLocalLocation).\n"
                  + " Expected:\n" + _infoLocalLocation + "\n"
                  + " Found:\n" + _existingLocalLocation);
        }
        // Seven columns. use_for_geofence and place_id are the nullable ones, so a migration that
        // adds NOT NULL to either would fail here.
        final HashMap<String, TableInfo.Column> _columnsPlace = new HashMap<String, TableInfo.Column>(7);
        _columnsPlace.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPlace.put("place_id", new TableInfo.Column("place_id", "TEXT", false, 0));
        _columnsPlace.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsPlace.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
        _columnsPlace.put("radius", new TableInfo.Column("radius", "INTEGER", true, 0));
        _columnsPlace.put("use_for_geofence", new TableInfo.Column("use_for_geofence", "INTEGER", false, 0));
        _columnsPlace.put("sender_settings_id", new TableInfo.Column("sender_settings_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlace = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlace = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlace = new TableInfo("place", _columnsPlace, _foreignKeysPlace, _indicesPlace);
        final TableInfo _existingPlace = TableInfo.read(_db, "place");
        if (! _infoPlace.equals(_existingPlace)) {
          throw new IllegalStateException("Migration didn't properly handle place(ru.gs.draralor.tracker.db.entity.TrackerPlace).\n"
                  + " Expected:\n" + _infoPlace + "\n"
                  + " Found:\n" + _existingPlace);
        }
        // Twenty-two columns. unique_id is TEXT with primary key position 1, the only table here
        // whose key is not an INTEGER id.
        final HashMap<String, TableInfo.Column> _columnsSenderSettings = new HashMap<String, TableInfo.Column>(22);
        _columnsSenderSettings.put("unique_id", new TableInfo.Column("unique_id", "TEXT", true, 1));
        _columnsSenderSettings.put("glonass_id", new TableInfo.Column("glonass_id", "INTEGER", true, 0));
        _columnsSenderSettings.put("host", new TableInfo.Column("host", "TEXT", false, 0));
        _columnsSenderSettings.put("port", new TableInfo.Column("port", "INTEGER", true, 0));
        _columnsSenderSettings.put("updates_provider", new TableInfo.Column("updates_provider", "INTEGER", false, 0));
        _columnsSenderSettings.put("lm_provider", new TableInfo.Column("lm_provider", "TEXT", false, 0));
        _columnsSenderSettings.put("fused_priority", new TableInfo.Column("fused_priority", "INTEGER", false, 0));
        _columnsSenderSettings.put("use_ar", new TableInfo.Column("use_ar", "INTEGER", false, 0));
        _columnsSenderSettings.put("use_geofence", new TableInfo.Column("use_geofence", "INTEGER", false, 0));
        _columnsSenderSettings.put("geofence_radius", new TableInfo.Column("geofence_radius", "INTEGER", false, 0));
        _columnsSenderSettings.put("use_places_for_sleep", new TableInfo.Column("use_places_for_sleep", "INTEGER", false, 0));
        _columnsSenderSettings.put("sending_interval", new TableInfo.Column("sending_interval", "INTEGER", false, 0));
        _columnsSenderSettings.put("still_to_sleep_threshold", new TableInfo.Column("still_to_sleep_threshold", "INTEGER", false, 0));
        _columnsSenderSettings.put("in_place_area_for_sleep_threshold", new TableInfo.Column("in_place_area_for_sleep_threshold", "INTEGER", false, 0));
        _columnsSenderSettings.put("max_place_r_for_geofence", new TableInfo.Column("max_place_r_for_geofence", "INTEGER", false, 0));
        _columnsSenderSettings.put("max_accuracy_error", new TableInfo.Column("max_accuracy_error", "INTEGER", false, 0));
        _columnsSenderSettings.put("fast_act_time_int", new TableInfo.Column("fast_act_time_int", "INTEGER", false, 0));
        _columnsSenderSettings.put("fast_act_dist_int", new TableInfo.Column("fast_act_dist_int", "INTEGER", false, 0));
        _columnsSenderSettings.put("walking_act_time_int", new TableInfo.Column("walking_act_time_int", "INTEGER", false, 0));
        _columnsSenderSettings.put("walking_act_dist_int", new TableInfo.Column("walking_act_dist_int", "INTEGER", false, 0));
        _columnsSenderSettings.put("time_int_without_ar", new TableInfo.Column("time_int_without_ar", "INTEGER", false, 0));
        _columnsSenderSettings.put("dist_int_without_ar", new TableInfo.Column("dist_int_without_ar", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSenderSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSenderSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSenderSettings = new TableInfo("sender_settings", _columnsSenderSettings, _foreignKeysSenderSettings, _indicesSenderSettings);
        final TableInfo _existingSenderSettings = TableInfo.read(_db, "sender_settings");
        if (! _infoSenderSettings.equals(_existingSenderSettings)) {
          throw new IllegalStateException("Migration didn't properly handle sender_settings(ru.gs.draralor.tracker.db.entity.SenderSettings).\n"
                  + " Expected:\n" + _infoSenderSettings + "\n"
                  + " Found:\n" + _existingSenderSettings);
        }
        // Four columns, which must match tracker_log exactly, including the name sender_id rather
        // than sender_settings_id.
        final HashMap<String, TableInfo.Column> _columnsTrackerLog = new HashMap<String, TableInfo.Column>(4);
        _columnsTrackerLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTrackerLog.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsTrackerLog.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsTrackerLog.put("sender_id", new TableInfo.Column("sender_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackerLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackerLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrackerLog = new TableInfo("tracker_log", _columnsTrackerLog, _foreignKeysTrackerLog, _indicesTrackerLog);
        final TableInfo _existingTrackerLog = TableInfo.read(_db, "tracker_log");
        if (! _infoTrackerLog.equals(_existingTrackerLog)) {
          throw new IllegalStateException("Migration didn't properly handle tracker_log(ru.gs.draralor.tracker.db.entity.TrackerLog).\n"
                  + " Expected:\n" + _infoTrackerLog + "\n"
                  + " Found:\n" + _existingTrackerLog);
        }
        // Nineteen columns: id plus the 18 optional settings columns shared with sender_settings.
        final HashMap<String, TableInfo.Column> _columnsCommonSettings = new HashMap<String, TableInfo.Column>(19);
        _columnsCommonSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCommonSettings.put("updates_provider", new TableInfo.Column("updates_provider", "INTEGER", false, 0));
        _columnsCommonSettings.put("lm_provider", new TableInfo.Column("lm_provider", "TEXT", false, 0));
        _columnsCommonSettings.put("fused_priority", new TableInfo.Column("fused_priority", "INTEGER", false, 0));
        _columnsCommonSettings.put("use_ar", new TableInfo.Column("use_ar", "INTEGER", false, 0));
        _columnsCommonSettings.put("use_geofence", new TableInfo.Column("use_geofence", "INTEGER", false, 0));
        _columnsCommonSettings.put("geofence_radius", new TableInfo.Column("geofence_radius", "INTEGER", false, 0));
        _columnsCommonSettings.put("use_places_for_sleep", new TableInfo.Column("use_places_for_sleep", "INTEGER", false, 0));
        _columnsCommonSettings.put("sending_interval", new TableInfo.Column("sending_interval", "INTEGER", false, 0));
        _columnsCommonSettings.put("still_to_sleep_threshold", new TableInfo.Column("still_to_sleep_threshold", "INTEGER", false, 0));
        _columnsCommonSettings.put("in_place_area_for_sleep_threshold", new TableInfo.Column("in_place_area_for_sleep_threshold", "INTEGER", false, 0));
        _columnsCommonSettings.put("max_place_r_for_geofence", new TableInfo.Column("max_place_r_for_geofence", "INTEGER", false, 0));
        _columnsCommonSettings.put("max_accuracy_error", new TableInfo.Column("max_accuracy_error", "INTEGER", false, 0));
        _columnsCommonSettings.put("fast_act_time_int", new TableInfo.Column("fast_act_time_int", "INTEGER", false, 0));
        _columnsCommonSettings.put("fast_act_dist_int", new TableInfo.Column("fast_act_dist_int", "INTEGER", false, 0));
        _columnsCommonSettings.put("walking_act_time_int", new TableInfo.Column("walking_act_time_int", "INTEGER", false, 0));
        _columnsCommonSettings.put("walking_act_dist_int", new TableInfo.Column("walking_act_dist_int", "INTEGER", false, 0));
        _columnsCommonSettings.put("time_int_without_ar", new TableInfo.Column("time_int_without_ar", "INTEGER", false, 0));
        _columnsCommonSettings.put("dist_int_without_ar", new TableInfo.Column("dist_int_without_ar", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCommonSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCommonSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCommonSettings = new TableInfo("common_settings", _columnsCommonSettings, _foreignKeysCommonSettings, _indicesCommonSettings);
        final TableInfo _existingCommonSettings = TableInfo.read(_db, "common_settings");
        // This is the last check. If every table matched, the method returns normally and
        // RoomOpenHelper goes on to record the new version.
        if (! _infoCommonSettings.equals(_existingCommonSettings)) {
          throw new IllegalStateException("Migration didn't properly handle common_settings(ru.gs.draralor.tracker.db.entity.CommonSettings).\n"
                  + " Expected:\n" + _infoCommonSettings + "\n"
                  + " Found:\n" + _existingCommonSettings);
        }
      }
    }, "cec5e833a158a6c6d41a9a69693ae340");
    // Only the context, the file name and the callback are passed on. A null name from the
    // configuration gives an in-memory database, following SupportSQLiteOpenHelper rules.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration picks the concrete SQLite binding; the callback above is
    // what ties it to this schema.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "global_location","gauge_data","local_location","place","sender_settings","tracker_log","common_settings");
  }

  /**
   * Double-checked locking: a non-null field is returned without locking; otherwise the check is
   * repeated inside the lock so that concurrent first calls build only one instance.
   */
  @Override
  public GlobalLocationDao globalLocationDao() {
    if (_globalLocationDao != null) {
      return _globalLocationDao;
    } else {
      synchronized(this) {
        // A second thread may have filled the field while this one waited for the lock, so the
        // null test is needed again.
        if(_globalLocationDao == null) {
          // The DAO receives this database and relies on the helper and invalidation tracker set
          // up by createOpenHelper and createInvalidationTracker.
          _globalLocationDao = new GlobalLocationDao_Impl(this);
        }
        return _globalLocationDao;
      }
    }
  }

  /**
   * Uses the same lazy, lock-on-this pattern as globalLocationDao, and shares that lock with the
   * other accessors.
   */
  @Override
  public LocalLocationDao localLocationDao() {
    if (_localLocationDao != null) {
      return _localLocationDao;
    } else {
      synchronized(this) {
        if(_localLocationDao == null) {
          _localLocationDao = new LocalLocationDao_Impl(this);
        }
        return _localLocationDao;
      }
    }
  }

  /**
   * Lazily creates one GaugeDataDao_Impl; repeated calls return the same object.
   */
  @Override
  public GaugeDataDao gaugeDataDao() {
    if (_gaugeDataDao != null) {
      return _gaugeDataDao;
    } else {
      synchronized(this) {
        if(_gaugeDataDao == null) {
          _gaugeDataDao = new GaugeDataDao_Impl(this);
        }
        return _gaugeDataDao;
      }
    }
  }

  /**
   * Same once-only creation; the returned DAO works on the place table.
   */
  @Override
  public PlaceDao placeDao() {
    if (_placeDao != null) {
      return _placeDao;
    } else {
      synchronized(this) {
        if(_placeDao == null) {
          _placeDao = new PlaceDao_Impl(this);
        }
        return _placeDao;
      }
    }
  }

  /**
   * Returns a single shared SenderSettingsDao_Impl, created on first use under the instance lock.
   */
  @Override
  public SenderSettingsDao senderSettingsDao() {
    if (_senderSettingsDao != null) {
      return _senderSettingsDao;
    } else {
      synchronized(this) {
        if(_senderSettingsDao == null) {
          _senderSettingsDao = new SenderSettingsDao_Impl(this);
        }
        return _senderSettingsDao;
      }
    }
  }

  /**
   * Same pattern. Because every accessor locks this instance, first-time creation of different
   * DAOs is serialised, not just of the same one.
   */
  @Override
  public CommonSettingsDao commonSettingsDao() {
    if (_commonSettingsDao != null) {
      return _commonSettingsDao;
    } else {
      synchronized(this) {
        if(_commonSettingsDao == null) {
          _commonSettingsDao = new CommonSettingsDao_Impl(this);
        }
        return _commonSettingsDao;
      }
    }
  }

  /**
   * Follows the same pattern as the six other accessors.
   */
  @Override
  public TrackerLogDao trackerLogDao() {
    if (_trackerLogDao != null) {
      return _trackerLogDao;
    } else {
      synchronized(this) {
        // Only reached while the field is still null under the lock, so at most one
        // TrackerLogDao_Impl is ever created per database instance.
        if(_trackerLogDao == null) {
          _trackerLogDao = new TrackerLogDao_Impl(this);
        }
        return _trackerLogDao;
      }
    }
  }
}
