package ru.gs.draralor.tracker.db;

import android.arch.persistence.room.Room;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.PrefsManager;

/**
 * Holds the one tracker database, opened on first use under the name set by TrackerManager.setDbName.
 */
public class DbManager {
    private static TrackerDb dbInstance;

    public static synchronized TrackerDb getDbInstance() {
        if (dbInstance == null) {
            // The tracker reads and writes from the main thread too (TrackerManager's methods)
            dbInstance = Room.databaseBuilder(TrackerManager.getContext(), TrackerDb.class, PrefsManager.getDbName())
                    .allowMainThreadQueries()
                    .build();
        }
        return dbInstance;
    }
}
