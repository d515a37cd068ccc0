package ru.gs.draralor.tracker.db.entity;

/**
 * Table names of the tracker database.
 */
public class DBIds {
    public static final String TRACKER_GLOBAL_LOCATIONS_TABLE_NAME = "global_location";
    public static final String GAUGE_DATA = "gauge_data";
    public static final String TRACKER_LOCAL_LOCATIONS_TABLE_NAME = "local_location";
    public static final String TRACKER_PLACES_TABLE_NAME = "place";
    public static final String SENDER_SETTINGS_TABLE_NAME = "sender_settings";
    public static final String TRACKER_LOG_TABLE_NAME = "tracker_log";
    public static final String COMMON_SETTINGS_TABLE_NAME = "common_settings";
}
