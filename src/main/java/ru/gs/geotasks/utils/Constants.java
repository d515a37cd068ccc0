/*
 * Holds the string keys and numeric ids that the app's classes share: names of stored preferences
 * for task sort order, task filters, map camera position, push registration and map display, plus
 * fixed notification ids. Nothing here computes anything. A value works as a key only if every
 * reader and writer uses the same constant, so changing a string makes anything stored under the
 * old string unreachable through the constant.
 */
package ru.gs.geotasks.utils;

public class Constants {

    /**
     * Each of these keys uses its own name as its value, so the constant and the stored entry read
     * the same.
     */
    static final public String CATALOGS_UPDATED_FOR_STATES_FIX = "CATALOGS_UPDATED_FOR_STATES_FIX";
    static final public String ACTIVE_USERS_SHOWED_ON_MAP = "ACTIVE_USERS_SHOWED_ON_MAP";
    static final public String ONE_HOUR_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP = "ONE_HOUR_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP";
    static final public String ONE_DAY_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP = "ONE_DAY_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP";
    static final public String NOT_ACTIVE_USERS_SHOWED_ON_MAP = "NOT_ACTIVE_USERS_SHOWED_ON_MAP";

    //доп порядок сортировки
    public final static String PREFERENCES_KEY_ISSUES_ORDER_DIRECTION = "PREFERENCES_KEY_ISSUES_ORDER_DIRECTION";
    public final static String PREFERENCES_KEY_ISSUES_ORDER_TYPE = "PREFERENCES_KEY_ISSUES_ORDER_TYPE";
    /**
     * The direction values are the literals asc and desc. The direction default aliases ASC and
     * the type default aliases CREATE_DATE, so both defaults follow those constants if they
     * change.
     */
    public final static String PREFERENCES_ISSUES_ORDER_DIRECTION_DESC = "desc";
    public final static String PREFERENCES_ISSUES_ORDER_DIRECTION_ASC = "asc";
    public final static String PREFERENCES_ISSUES_ORDER_DIRECTION_DEFAULT = PREFERENCES_ISSUES_ORDER_DIRECTION_ASC;
    public final static String PREFERENCES_ISSUES_ORDER_CREATE_DATE = "createDate";
    public final static String PREFERENCES_ISSUES_ORDER_TYPE_DEFAULT = PREFERENCES_ISSUES_ORDER_CREATE_DATE;
    public final static String PREFERENCES_ISSUES_ORDER_UPDATE_DATE = "updateDate";
    public final static String PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_FROM = "assignedDateFrom";
    public final static String PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_TO = "assignedDateTo";

    //Имя проекта на сайте forge
    public static final String PROJECT_NAME_ON_FORGE = "geo4me-android";

    //Фильтр заданий

    public static String SELECTED_FILTER_TYPE = "selected_tasks";
    /**
     * Unlike the constants above, these filter keys are not final, so any code may reassign them.
     * Each of the four date fields (create, update, assigned-from, assigned-to) has one Lt key and
     * one Gt key.
     */
    public static String IS_SHOW_ACTIVE = "isShowActive";
    public static String SELECTED_STATUSES = "selected_statuses";
    public static String SELECTED_TYPES = "selected_types";
    public static String SELECTED_PRIORITIES = "selected_priorities";
    public static String SELECTED_AUTHORS = "selected_users";
    public static String SELECTED_ASSIGNED_USERS = "selected_assigned_users";
    public static String CREATE_DATE_LT = "createDateLt";
    public static String CREATE_DATE_GT = "createDateGt";
    public static String UPDATE_DATE_LT = "updateDateLt";
    public static String UPDATE_DATE_GT = "updateDateGt";
    public static String ASSIGNED_DATE_FROM_LT = "assignedDateFromLt";
    public static String ASSIGNED_DATE_FROM_GT = "assignedDateFromGt";
    public static String ASSIGNED_DATE_TO_LT = "assignedDateToLt";
    public static String ASSIGNED_DATE_TO_GT = "assignedDateToGt";

    public static final String KEY_SELECTED_TRACKING_MODE_ID = "KEY_SELECTED_TRACKING_MODE_ID";
    public static final String KEY_SELECTED_CIRCLE_ID = "KEY_SELECTED_CIRCLE_ID";
    public static String PREFERENCES_KEY_COMPRESS_IMAGES = "compress_images";
    public static String PREFERENCES_KEY_SORT_USERS = "sort_users";
    public static String PREFERENCES_KEY_MAP_TYPE = "map_type";

    public static String PREFERENCES_KEY_REGISTERED_FOR_PLACES_PUSH = "PREFERENCES_KEY_REGISTERED_FOR_PLACES_PUSH";
    public static String PREFERENCES_KEY_REGISTERED_FOR_CHAT_PUSH = "PREFERENCES_KEY_REGISTERED_FOR_CHAT_PUSH";
    public static String PREFERENCES_KEY_REGISTERED_FOR_PUSH = "registered_for_push";

    // данные позиции камеры на карте
    public static String MAP_CAMERA_LATITUDE = "map_camera_latitude";
    /**
     * The five camera keys cover latitude, longitude, zoom, tilt and bearing, so one saved camera
     * position is spread over five entries.
     */
    public static String MAP_CAMERA_LONGITUDE = "map_camera_longitude";
    public static String MAP_CAMERA_ZOOM = "map_camera_zoom";
    public static String MAP_CAMERA_TILT = "map_camera_tilt";
    public static String MAP_CAMERA_BEARING = "map_camera_bearing";

    /**
     * The fixed notification ids sit below 10, under the first push block.
     */
    public static final int TRACK_NOTIFICATION_ID = 1;
    public static final int SENDER_ERROR_NOTIFICATION_ID = 2;
    public static final int PUSH_ERROR_NOTIFICATION_ID = 3;
    public static final int SENDER_NOTIFICATION_ID = 3;

    /**
     * Each push category starts at its own BEGIN value, and these are spaced 10 apart.
     * PUSH_NOTIFICATION_LIMIT is also 10, so a run of up to that many ids from one begin value,
     * such as 20 through 29 for geofences, ends before the next begin value. The circle-deleted id
     * 61 sits after the request block's 50 through 59.
     */
    public static final int PUSH_NOTIFICATION_ISSUE_BEGIN_ID = 10;
    public static final int PUSH_NOTIFICATION_LIMIT = 10;
    public static final int PUSH_NOTIFICATION_GEOFENCE_BEGIN_ID = 20;
    public static final int PUSH_NOTIFICATION_CHAT_BEGIN_ID = 30;
    public static final int PUSH_NOTIFICATION_INVITE_BEGIN_ID = 40;
    public static final int PUSH_NOTIFICATION_REQUEST_BEGIN_ID = 50;
    public static final int PUSH_NOTIFICATION_CIRCLE_DELETED_ID = 61;
}
