/*
 * Declares Room access to one sender's saved places: replace a batch, delete all of that sender's
 * places, or list them.
 */
package ru.gs.draralor.tracker.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

import ru.gs.draralor.tracker.db.entity.TrackerPlace;

@Dao
public interface PlaceDao {

    /**
     * REPLACE deletes a row that conflicts on a unique key and inserts the new one instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveList(List<TrackerPlace> placeList);

    @Query("DELETE FROM place WHERE sender_settings_id = :senderSettingsId")
    void deleteAll(String senderSettingsId);

    @Query("SELECT * FROM place WHERE sender_settings_id = :senderSettingsId")
    List<TrackerPlace> getAll(String senderSettingsId);
}
