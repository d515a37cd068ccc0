/*
 * Declares Room access to the tracker_log table: save an entry, prune old entries, and read them
 * all.
 */
package ru.gs.draralor.tracker.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

import ru.gs.draralor.tracker.db.entity.TrackerLog;

@Dao
public interface TrackerLogDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(TrackerLog trackerLog);

    /**
     * Strictly less than, so an entry whose date equals the argument is kept; a null date deletes
     * nothing.
     */
    @Query("DELETE FROM tracker_log WHERE date < :date")
    void deleteOlderThan(Long date);

    @Query("SELECT * FROM tracker_log")
    List<TrackerLog> getAll();

}
