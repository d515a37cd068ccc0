package ru.gs.draralor.tracker.db.entity.helperClasses;

import android.arch.persistence.room.ColumnInfo;

import ru.gs.draralor.tracker.core.enums.FusedPriority;
import ru.gs.draralor.tracker.core.enums.LmProviderType;
import ru.gs.draralor.tracker.core.enums.LocationsProviderType;

/**
 * Embedded into settings tables, so every field here becomes a column of the owning table and
 * names must stay unique there.
 */
public class LocationCollectionSettings {
    /**
     * Which provider will collect locations
     * {@link LocationsProviderType}
     */
    @ColumnInfo(name = "updates_provider")
    public LocationsProviderType updatesProvider;

    /**
     * Should be used or not
     */
    @ColumnInfo(name = "use_ar")
    public Boolean useActivityRecognition;

    /**
     * Should be used or not
     */
    @ColumnInfo(name = "use_geofence")
    public Boolean useGeoFence;
    /**
     * Radius for GeoFence in meters
     */
    @ColumnInfo(name = "geofence_radius")
    public int geoFenceRadius;
    /**
     * Important parameter for location client, which can be used for setting up the location request.
     */
    @ColumnInfo(name = "fused_priority")
    public FusedPriority fusedPriority;
    /**
     * Which provider in LocationManager will collect locations
     */
    @ColumnInfo(name = "lm_provider")
    public LmProviderType lmProvider;

    /**
     * If True the app shouldn't collect locations if it is near by some place in list
     */
    @ColumnInfo(name = "use_places_for_sleep")
    public Boolean usePlacesForSleep;

    // For location fetching
    /**
     * When activity recognition is running for fast driving this sets the time interval
     */
    @ColumnInfo(name = "fast_act_time_int")
    public int fastActTimeInt;
    /**
     * When activity recognition is running for fast driving this sets the distance interval
     */
    @ColumnInfo(name = "fast_act_dist_int")
    public int fastActDistanceInt;
    /**
     * When activity recognition is running for walking or bicycling this sets the time interval
     */
    @ColumnInfo(name = "walking_act_time_int")
    public int walkingActTimeInt;
    /**
     * When activity recognition is running for walking or bicycling this sets the distance interval
     */
    @ColumnInfo(name = "walking_act_dist_int")
    public int walkingActDistanceInt;
    /**
     * Time interval for receiving locations for continuous location updates
     */
    @ColumnInfo(name = "time_int_without_ar")
    public int timeIntWithoutAr;
    /**
     * Distance interval for receiving locations for continuous location updates
     */
    @ColumnInfo(name = "dist_int_without_ar")
    public int distanceIntWithoutAr;
    /**
     * How often the app should send locations from db to server
     */
    @ColumnInfo(name = "sending_interval")
    public int locationSendingInterval;

    /**
     * Error of GPS for determining, if it is still or in motion
     */
    @ColumnInfo(name = "still_to_sleep_threshold")
    public int stillToSleepThreshold;

    /**
     * Distance from a place within which the app goes to sleep
     */
    @ColumnInfo(name = "in_place_area_for_sleep_threshold")
    public int inPlaceAreaForSleepThreshold;

    /**
     * If current location accuracy is higher, app shouldn't save it
     */
    @ColumnInfo(name = "max_accuracy_error")
    public int maxAccuracyError;

    /**
     * App can create geofences only with this radius
     */
    @ColumnInfo(name = "max_place_r_for_geofence")
    public int maxPlaceRadiusForGeoFence;




    public LocationsProviderType getUpdatesProvider() {
        return updatesProvider;
    }

    public LocationCollectionSettings setUpdatesProvider(LocationsProviderType updatesProvider) {
        // Setters up to setLocationSendingInterval return this, so calls can be chained.
        this.updatesProvider = updatesProvider;
        return this;
    }

    public Boolean getUseActivityRecognition() {
        return useActivityRecognition;
    }

    public LocationCollectionSettings setUseActivityRecognition(Boolean useActivityRecognition) {
        this.useActivityRecognition = useActivityRecognition;
        return this;
    }

    public Boolean getUseGeoFence() {
        return useGeoFence;
    }

    public LocationCollectionSettings setUseGeoFence(Boolean useGeoFence) {
        this.useGeoFence = useGeoFence;
        return this;
    }

    public int getGeoFenceRadius() {
        return geoFenceRadius;
    }

    public LocationCollectionSettings setGeoFenceRadius(int geoFenceRadius) {
        this.geoFenceRadius = geoFenceRadius;
        return this;
    }

    public FusedPriority getFusedPriority() {
        return fusedPriority;
    }

    public LocationCollectionSettings setFusedPriority(FusedPriority fusedPriority) {
        this.fusedPriority = fusedPriority;
        return this;
    }

    public LmProviderType getLmProvider() {
        return lmProvider;
    }

    public LocationCollectionSettings setLmProvider(LmProviderType lmProvider) {
        this.lmProvider = lmProvider;
        return this;
    }

    public int getFastActTimeInt() {
        return fastActTimeInt;
    }

    public LocationCollectionSettings setFastActTimeInt(int fastActTimeInt) {
        this.fastActTimeInt = fastActTimeInt;
        return this;
    }

    public int getFastActDistanceInt() {
        return fastActDistanceInt;
    }

    public LocationCollectionSettings setFastActDistanceInt(int fastActDistanceInt) {
        this.fastActDistanceInt = fastActDistanceInt;
        return this;
    }

    public int getWalkingActTimeInt() {
        return walkingActTimeInt;
    }

    public LocationCollectionSettings setWalkingActTimeInt(int walkingActTimeInt) {
        this.walkingActTimeInt = walkingActTimeInt;
        return this;
    }

    public int getWalkingActDistanceInt() {
        return walkingActDistanceInt;
    }

    public LocationCollectionSettings setWalkingActDistanceInt(int walkingActDistanceInt) {
        this.walkingActDistanceInt = walkingActDistanceInt;
        return this;
    }

    public int getTimeIntWithoutAr() {
        return timeIntWithoutAr;
    }

    public LocationCollectionSettings setTimeIntWithoutAr(int timeIntWithoutAr) {
        this.timeIntWithoutAr = timeIntWithoutAr;
        return this;
    }

    public int getDistanceIntWithoutAr() {
        return distanceIntWithoutAr;
    }

    public LocationCollectionSettings setDistanceIntWithoutAr(int distanceIntWithoutAr) {
        this.distanceIntWithoutAr = distanceIntWithoutAr;
        return this;
    }

    public int getLocationSendingInterval() {
        return locationSendingInterval;
    }

    public LocationCollectionSettings setLocationSendingInterval(int locationSendingInterval) {
        this.locationSendingInterval = locationSendingInterval;
        return this;
    }

    public int getStillToSleepThreshold() {
        return stillToSleepThreshold;
    }

    /**
     * From here the setters return void and cannot be chained with the ones above.
     */
    public void setStillToSleepThreshold(int stillToSleepThreshold) {
        this.stillToSleepThreshold = stillToSleepThreshold;
    }

    public int getMaxAccuracyError() {
        return maxAccuracyError;
    }

    public void setMaxAccuracyError(int maxAccuracyError) {
        this.maxAccuracyError = maxAccuracyError;
    }

    public Boolean getUsePlacesForSleep() {
        return usePlacesForSleep;
    }

    /**
     * Takes a primitive, so this setter can never store null, while the field and getter allow it.
     */
    public void setUsePlacesForSleep(boolean usePlacesForSleep) {
        this.usePlacesForSleep = usePlacesForSleep;
    }

    public int getInPlaceAreaForSleepThreshold() {
        return inPlaceAreaForSleepThreshold;
    }

    public void setInPlaceAreaForSleepThreshold(int inPlaceAreaForSleepThreshold) {
        this.inPlaceAreaForSleepThreshold = inPlaceAreaForSleepThreshold;
    }

    public int getMaxPlaceRadiusForGeoFence() {
        return maxPlaceRadiusForGeoFence;
    }

    public void setMaxPlaceRadiusForGeoFence(int maxPlaceRadiusForGeoFence) {
        this.maxPlaceRadiusForGeoFence = maxPlaceRadiusForGeoFence;
    }
}
