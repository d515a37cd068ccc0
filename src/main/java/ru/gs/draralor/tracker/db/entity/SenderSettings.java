/*
 * Room entity for one sender's settings, keyed by a non-null string unique_id. It holds a numeric
 * glonass id, a host and a port, and its LocationCollectionSettings columns are stored in the same
 * row. Room builds rows through the empty constructor and fills the public fields. Code builds new
 * objects through the four-argument constructor and attaches collection settings later with the
 * setter.
 */
package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import ru.gs.draralor.tracker.db.entity.helperClasses.LocationCollectionSettings;

@Entity(tableName = DBIds.SENDER_SETTINGS_TABLE_NAME)
public class SenderSettings {
    /**
     * The primary key must not be null; a save with an existing unique_id targets that same row.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "unique_id")
    public String uniqueId;
    @ColumnInfo(name = "glonass_id")
    public long glonassId;
    @ColumnInfo(name = "host")
    public String daemonHost;
    @ColumnInfo(name = "port")
    public int daemonPort;

    /**
     * Each field of the embedded object maps to its own column in this table.
     */
    @Embedded
    public LocationCollectionSettings collectionSettings;

    /**
     * Room creates objects through this constructor when it reads rows.
     */
    public SenderSettings() {
    }

    @Ignore
    public SenderSettings(@NonNull String uniqueId, long glonassId, String daemonHost, int daemonPort) {
        this.uniqueId = uniqueId;
        this.glonassId = glonassId;
        this.daemonHost = daemonHost;
        this.daemonPort = daemonPort;
    }

    public long getGlonassId() {
        return glonassId;
    }

    public String getDaemonHost() {
        return daemonHost;
    }

    public int getDaemonPort() {
        return daemonPort;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public LocationCollectionSettings getCollectionSettings() {
        return collectionSettings;
    }

    public void setCollectionSettings(LocationCollectionSettings collectionSettings) {
        this.collectionSettings = collectionSettings;
    }
}
