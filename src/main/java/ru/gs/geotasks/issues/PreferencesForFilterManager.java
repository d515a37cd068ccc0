package ru.gs.geotasks.issues;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.utils.Constants;

/**
 * The task filter kept in the default preferences (the keys of Constants): the chosen ids as
 * string sets, the date bounds as milliseconds, the "only active" flag and the filter type, which
 * is FILTER_TYPE_BY_PARAMETERS unless the user asked for all tasks. Turns them into the query of
 * the task list request.
 */
public class PreferencesForFilterManager {

    public static final int FILTER_TYPE_ALL = 1;
    public static final int FILTER_TYPE_BY_PARAMETERS = 2;

    /**
     * Query parameter of each id set.
     */
    private static final String[][] SET_PARAMETERS = {
            {Constants.SELECTED_STATUSES, "statuses"},
            {Constants.SELECTED_TYPES, "types"},
            {Constants.SELECTED_PRIORITIES, "priorities"},
            {Constants.SELECTED_AUTHORS, "users"},
            {Constants.SELECTED_ASSIGNED_USERS, "assignedUsers"}
    };

    /**
     * The date keys are named as their query parameters.
     */
    public static final String[] DATE_KEYS = {
            Constants.CREATE_DATE_GT, Constants.CREATE_DATE_LT,
            Constants.UPDATE_DATE_GT, Constants.UPDATE_DATE_LT,
            Constants.ASSIGNED_DATE_FROM_GT, Constants.ASSIGNED_DATE_FROM_LT,
            Constants.ASSIGNED_DATE_TO_GT, Constants.ASSIGNED_DATE_TO_LT
    };

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void saveSelectedLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Null when the key was never saved or was reset.
     */
    public static Long getSelectedLong(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.contains(key) ? preferences.getLong(key, 0) : null;
    }

    public static Set<String> getSelectedSet(Context context, String key) {
        return new HashSet<>(getPreferences(context).getStringSet(key, new HashSet<>()));
    }

    public static void saveSelectedSet(Context context, String key, Set<String> values) {
        getPreferences(context).edit().putStringSet(key, values).apply();
    }

    public static int getFilterType(Context context) {
        return getPreferences(context).getInt(Constants.SELECTED_FILTER_TYPE, FILTER_TYPE_BY_PARAMETERS);
    }

    public static void saveFilterType(Context context, int filterType) {
        getPreferences(context).edit().putInt(Constants.SELECTED_FILTER_TYPE, filterType).apply();
    }

    public static boolean isShowActive(Context context) {
        return getPreferences(context).getBoolean(Constants.IS_SHOW_ACTIVE, false);
    }

    public static void saveShowActive(Context context, boolean showActive) {
        getPreferences(context).edit().putBoolean(Constants.IS_SHOW_ACTIVE, showActive).apply();
    }

    /**
     * The filter and the sort order as query parameters: ids comma-separated, dates in
     * milliseconds. With "only active" the statuses are narrowed to the open ones; null when none of
     * them is open, as then no task can pass.
     */
    public static Map<String, String> getQueryMap(Context context) {
        Map<String, String> queryMap = new HashMap<>();
        if (getFilterType(context) == FILTER_TYPE_BY_PARAMETERS) {
            for (String[] setParameter : SET_PARAMETERS) {
                Set<String> ids = getSelectedSet(context, setParameter[0]);
                if (setParameter[0].equals(Constants.SELECTED_STATUSES) && isShowActive(context)) {
                    ids = getActiveStatuses(ids);
                    if (ids.isEmpty()) return null;
                }
                if (!ids.isEmpty()) {
                    queryMap.put(setParameter[1], TextUtils.join(",", ids));
                }
            }
            for (String dateKey : DATE_KEYS) {
                Long date = getSelectedLong(context, dateKey);
                if (date != null) {
                    queryMap.put(dateKey, String.valueOf(date));
                }
            }
        }
        queryMap.put("orderBy", MyApp.getInstance().getIssuesOrderTypeParameter());
        queryMap.put("asc", String.valueOf(Constants.PREFERENCES_ISSUES_ORDER_DIRECTION_ASC
                .equals(MyApp.getInstance().getIssuesOrderDirectionParameter())));
        return queryMap;
    }

    /**
     * The chosen statuses that are open; all open ones when none is chosen.
     */
    private static Set<String> getActiveStatuses(Set<String> selectedIds) {
        List<String> openIds = new LinkedList<>();
        String openIdsParameter = JStatus.getNotClosedStatusesIdForUrlParams();
        if (!openIdsParameter.isEmpty()) {
            for (String id : openIdsParameter.split(",")) openIds.add(id);
        }
        Set<String> result = new HashSet<>();
        for (String id : openIds) {
            if (selectedIds.isEmpty() || selectedIds.contains(id)) result.add(id);
        }
        return result;
    }
}
