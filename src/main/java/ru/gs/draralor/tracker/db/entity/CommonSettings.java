/*
 * Room entity for the common settings table, keyed by an int id that is set by hand. Its
 * LocationCollectionSettings fields are stored as extra columns of the same row.
 */
package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import ru.gs.draralor.tracker.db.entity.helperClasses.LocationCollectionSettings;

@Entity(tableName = DBIds.COMMON_SETTINGS_TABLE_NAME)
public class CommonSettings {
    @PrimaryKey
    public int id;

    @Embedded
    public LocationCollectionSettings collectionSettings;

    public LocationCollectionSettings getCollectionSettings() {
        return collectionSettings;
    }
}
