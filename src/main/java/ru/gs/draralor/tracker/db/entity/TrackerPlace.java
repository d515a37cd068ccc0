package ru.gs.draralor.tracker.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import ru.gs.draralor.tracker.core.enums.UseFeature;

@Entity(tableName = DBIds.TRACKER_PLACES_TABLE_NAME)
public class TrackerPlace {
    /**
     * A long id of 0 lets Room generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "place_id")
    public String placeId;
    /**
     * Latitude in degrees
     */
    public double lat;
    /**
     * Longitude in degrees
     */
    public double lon;
    /**
     * Radius in meters
     */
    public int radius;

    /**
     * Enum column; Room needs a type converter for UseFeature to store it.
     */
    @ColumnInfo(name = "use_for_geofence")
    public UseFeature useForGeoFence;

    @ColumnInfo(name = "sender_settings_id")
    public String senderSettingsId;

    /**
     * Private no-argument constructor, which Room skips; code elsewhere must use one of the public
     * constructors.
     */
    private TrackerPlace() {
    }

    /**
     * This form leaves useForGeoFence null. Room reads rows through it and sets id and
     * useForGeoFence afterwards.
     */
    public TrackerPlace(String placeId, double lat, double lon, int radius, String senderSettingsId) {
        this.placeId = placeId;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.senderSettingsId = senderSettingsId;
    }

    @Ignore
    public TrackerPlace(String placeId, double lat, double lon, int radius, UseFeature feature, String senderSettingsId) {
        this.placeId = placeId;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.senderSettingsId = senderSettingsId;
        this.useForGeoFence = feature;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getRadius() {
        return radius;
    }


    public UseFeature getUseForGeoFence() {
        return useForGeoFence;
    }


    public String getPlaceId() {
        return placeId;
    }


}
