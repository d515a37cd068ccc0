/*
 * Declares Room access to the sender_settings table: save one settings row, fetch one by
 * unique_id, or list them all.
 */
package ru.gs.draralor.tracker.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

import ru.gs.draralor.tracker.db.entity.SenderSettings;

@Dao
public interface SenderSettingsDao {

    /**
     * REPLACE overwrites an existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(SenderSettings senderSettings);

    /**
     * Room returns null when no row has that unique_id.
     */
    @Query("SELECT * FROM sender_settings where unique_id = :id")
    SenderSettings get(String id);

    @Query("SELECT * FROM sender_settings")
    List<SenderSettings> getAll();
}
