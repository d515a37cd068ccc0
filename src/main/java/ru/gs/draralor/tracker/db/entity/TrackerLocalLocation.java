package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.location.Location;
import android.support.annotation.NonNull;

/**
 * Tracker location stored in the local locations table of the database.
 */

@Entity(tableName = DBIds.TRACKER_LOCAL_LOCATIONS_TABLE_NAME)
public class TrackerLocalLocation {
    /**
     * Id of item in database
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    /**
     * Latitude in degrees
     */
    public double lat;
    /**
     * Longitude in degrees
     */
    public double lon;
    /**
     * Speed in km/h
     */
    public int speed;
    /**
     * Height over sea level
     */
    public int height;
    /**
     * Accuracy
     */
    public int accuracy;
    /**
     * GPS count
     */
    @ColumnInfo(name = "gps_count")
    public int gpsCount;
    /**
     * Date navigation in UTC
     */
    @ColumnInfo(name = "nav_time")
    public long navTime;

    /**
     * Name of the provider that produced the fix, as reported by Location.
     */
    public String provider;

    @ColumnInfo(name = "sender_settings_id")
    public String senderSettingsId;

    /**
     * Constructor
     */
    public TrackerLocalLocation() {
    }

    /**
     * Constructor
     *
     * @param location Location
     * @param senderId Id of the sender settings
     */
    public TrackerLocalLocation(Location location, String senderId) {
        lat = location.getLatitude();
        lon = location.getLongitude();
        // Metres per second times 3.6 gives km/h, truncated, e.g. 2.5 m/s becomes 9.
        speed = (int) (location.getSpeed() * 3.6);
        // Altitude and accuracy are floats truncated to whole metres, e.g. 4.9 becomes 4.
        height = (int) location.getAltitude();
        accuracy = (int) location.getAccuracy();
        navTime = location.getTime();
        // Without extras, or without a "satellites" entry, gpsCount remains 0.
        if (location.getExtras() != null) {
            gpsCount = location.getExtras().getInt("satellites", 0);
        }
        // Unlike the global table, this entity keeps accuracy but no course.
        provider = location.getProvider();
        senderSettingsId = senderId;
    }

    /**
     * Getter for lat
     *
     * @return Latitude
     */
    public double getLat() {
        return lat;
    }

    /**
     * Getter for lon
     *
     * @return Longitude
     */
    public double getLon() {
        return lon;
    }


    /**
     * Getter for navTime
     *
     * @return Navigation time
     */
    public long getNavTime() {
        return navTime;
    }

    @NonNull
    @Override
    public String toString() {
        return "lat = " + lat + ", lon = " + lon + ", speed = " + speed + ", height = " + height + ", nav_time = " + navTime +
                ", gps_count = " + gpsCount + ", accuracy = " + accuracy + ", provider = " + provider;
    }
}
