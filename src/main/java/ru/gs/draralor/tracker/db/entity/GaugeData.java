package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Raw byte payload tied to a sender by senderSettingsId; id 0 lets Room assign the key.
 */
@Entity(tableName = DBIds.GAUGE_DATA)
public class GaugeData {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "sender_settings_id")
    public String senderSettingsId;
    public byte[] data;
}
