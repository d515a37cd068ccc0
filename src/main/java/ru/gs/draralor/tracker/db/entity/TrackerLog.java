package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One entry of the tracker log; id 0 lets the database assign the key.
 */
@Entity(tableName = DBIds.TRACKER_LOG_TABLE_NAME)
public class TrackerLog {
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Time of the event, milliseconds since the epoch
     */
    public long date;

    public String value;

    @ColumnInfo(name = "sender_id")
    public String senderId;

    public TrackerLog(long date, String value, String senderId) {
        this.date = date;
        this.value = value;
        this.senderId = senderId;
    }
}
