package ru.gs.draralor.tracker.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

import ru.gs.draralor.tracker.db.dao.CommonSettingsDao;
import ru.gs.draralor.tracker.db.dao.GaugeDataDao;
import ru.gs.draralor.tracker.db.dao.GlobalLocationDao;
import ru.gs.draralor.tracker.db.dao.LocalLocationDao;
import ru.gs.draralor.tracker.db.dao.PlaceDao;
import ru.gs.draralor.tracker.db.dao.SenderSettingsDao;
import ru.gs.draralor.tracker.db.dao.TrackerLogDao;
import ru.gs.draralor.tracker.db.entity.CommonSettings;
import ru.gs.draralor.tracker.db.entity.DBIds;
import ru.gs.draralor.tracker.db.entity.GaugeData;
import ru.gs.draralor.tracker.db.entity.SenderSettings;
import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLog;
import ru.gs.draralor.tracker.db.entity.TrackerPlace;

/**
 * The tracker database; TrackerDb_Impl creates its tables and DAOs.
 */
@Database(entities = {TrackerGlobalLocation.class, GaugeData.class, TrackerLocalLocation.class, TrackerPlace.class,
        SenderSettings.class, TrackerLog.class, CommonSettings.class}, version = 6)
@TypeConverters(Converters.class)
public abstract class TrackerDb extends RoomDatabase {

    public abstract GlobalLocationDao globalLocationDao();

    public abstract LocalLocationDao localLocationDao();

    public abstract GaugeDataDao gaugeDataDao();

    public abstract PlaceDao placeDao();

    public abstract SenderSettingsDao senderSettingsDao();

    public abstract CommonSettingsDao commonSettingsDao();

    public abstract TrackerLogDao trackerLogDao();

    /**
     * Deletes the rows of every table in one transaction.
     */
    @Override
    public void clearAllTables() {
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            for (String table : new String[]{DBIds.TRACKER_GLOBAL_LOCATIONS_TABLE_NAME, DBIds.GAUGE_DATA,
                    DBIds.TRACKER_LOCAL_LOCATIONS_TABLE_NAME, DBIds.TRACKER_PLACES_TABLE_NAME, DBIds.SENDER_SETTINGS_TABLE_NAME,
                    DBIds.TRACKER_LOG_TABLE_NAME, DBIds.COMMON_SETTINGS_TABLE_NAME}) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
}
