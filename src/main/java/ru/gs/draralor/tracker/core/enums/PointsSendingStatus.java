package ru.gs.draralor.tracker.core.enums;

/**
 * State of the chain "save a point - send points to the server", passed in broadcasts.
 */
public enum PointsSendingStatus {
    POINT_SENT_SUCCESSFULLY,
    POINT_NOT_SENT_BUT_SAVED,
    POINT_PROCESSING_FINISHED_WITH_ERROR
}
