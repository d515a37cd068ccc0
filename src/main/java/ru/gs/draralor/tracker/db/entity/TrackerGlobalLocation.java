package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.location.Location;
import android.support.annotation.NonNull;

/**
 * Tracker location stored in the global locations table of the database.
 */

@Entity(tableName = DBIds.TRACKER_GLOBAL_LOCATIONS_TABLE_NAME)
public class TrackerGlobalLocation {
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
     * Course
     */
    public int course;

    /**
     * Accuracy
     */
    public int hdop;

    /**
     * Satellite count from the location extras; stays 0 when extras are absent or carry no
     * "satellites" key.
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
    public TrackerGlobalLocation() {
    }

    /**
     * Constructor
     *
     * @param location Location
     * @param senderId Id of the sender settings
     */
    public TrackerGlobalLocation(Location location, String senderId) {
        lat = location.getLatitude();
        lon = location.getLongitude();
        // getSpeed is in metres per second; times 3.6 gives km/h, truncated toward zero, e.g. 10.0
        // m/s becomes 36.
        speed = (int) (location.getSpeed() * 3.6);
        // Altitude, bearing and accuracy are floats and lose their fraction here, e.g. a bearing
        // of 359.9 is stored as 359.
        height = (int) location.getAltitude();
        course = (int) location.getBearing();
        // Accuracy in metres is stored under the name hdop.
        hdop = (int) location.getAccuracy();
        navTime = location.getTime();
        // getExtras may return null, so the check avoids a NullPointerException.
        if (location.getExtras() != null) {
            gpsCount = location.getExtras().getInt("satellites", 0);
        }

        // senderSettingsId links the row to its sender settings through the sender_settings_id column.
        provider = location.getProvider();
        senderSettingsId = senderId;
    }

    /**
     * Getter lat
     *
     * @return Latitude
     */
    public double getLat() {
        return lat;
    }

    /**
     * Getter lon
     *
     * @return Longitude
     */
    public double getLon() {
        return lon;
    }

    /**
     * Getter speed
     *
     * @return Speed
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Getter height
     *
     * @return Height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Getter navTime
     *
     * @return Navigation time
     */
    public long getNavTime() {
        return navTime;
    }

    /**
     * Getter gpsCount
     *
     * @return GPS count
     */
    public int getGpsCount() {
        return gpsCount;
    }

    public int getCourse() {
        return course;
    }

    public int getHdop() {
        return hdop;
    }

    @NonNull
    @Override
    public String toString() {
        return "lat = " + lat + ", lon = " + lon + ", speed = " + speed + ", height = " + height + ", nav_time = " + navTime +
                ", gps_count = " + gpsCount + ", provider = " + provider;
    }

}
