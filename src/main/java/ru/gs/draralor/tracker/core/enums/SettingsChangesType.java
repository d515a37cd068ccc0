package ru.gs.draralor.tracker.core.enums;

/**
 * Which group of the tracker settings has changed, passed in the settings update broadcast.
 */
public enum SettingsChangesType {
    PROVIDER,
    GEOFENCE_USING,
    PLACES_FOR_SLEEP_USING,
    ACTIVITY_RECOGNITION_USING,
    LOCATION_SENDING_INTERVAL,
    STILL_TO_SLEEP_THRESHOLD,
    IN_PLACE_AREA_TO_SLEEP_THRESHOLD,
    MAX_ACCURACY_ERROR,
    MAX_PLACE_RADIUS_FOR_GEOFENCE,
    LOCATION_UPDATES_INTERVAL
}
