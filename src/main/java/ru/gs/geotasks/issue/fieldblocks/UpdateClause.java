/*
 * Names the events a field block can be told about through updateState; the custom-field views act
 * only on INIT_DATA.
 */
package ru.gs.geotasks.issue.fieldblocks;

public enum UpdateClause {
    SEND_DATA, INIT_VIEW, INIT_DATA, TYPE_CHANGED, COMMENTS_LOADED, MEDIA_LOADED,
    ASSIGN_DEP, ASSIGN_USER, STATUS_CHANGED, CUSTOMER_CHANGED, MAP_POINT,
    FILE_PROCESSING_STARTED, FILE_PROCESSING_ENDED, VIEW_DESTROYED
}
