/*
 * Declares the Room queries for the local_location table: insert one fix, clear the table, and
 * read one sender's fixes within a time range.
 */
package ru.gs.draralor.tracker.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;

@Dao
public interface LocalLocationDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void save(TrackerLocalLocation location);

    @Query("DELETE FROM local_location")
    void deleteAll();

    /**
     * BETWEEN is inclusive: dateFrom 100 and dateTo 200 also return nav_time 100 and 200.
     */
    @Query("SELECT * FROM local_location WHERE nav_time BETWEEN :dateFrom AND :dateTo AND sender_settings_id = :senderSettingsId")
    List<TrackerLocalLocation> getLocationsByTime(long dateFrom, long dateTo, String senderSettingsId);
}
