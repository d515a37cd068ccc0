/*
 * Reads and writes tracker settings in one private SharedPreferences file; each setter writes
 * synchronously with commit() and ignores its result.
 */
package ru.gs.draralor.tracker.core;

import android.content.Context;
import android.content.SharedPreferences;

import ru.gs.draralor.tracker.TrackerManager;

public class PrefsManager {

    public static SharedPreferences getDefaultPreferences() {

        return TrackerManager.getContext().getSharedPreferences("tracker_config_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Persists whether tracking is running; reads default to false.
     */
    public static void setTrackerInWork(boolean inWork) {
        getDefaultPreferences().edit().putBoolean("tracker_in_work", inWork).commit();
    }

    public static boolean isTrackerInWork() {
        return getDefaultPreferences().getBoolean("tracker_in_work", false);
    }

    /**
     * An empty stored value, or no value at all, comes back as null, so callers test only for
     * null.
     */
    public static String getCurrentSenderId() {
        String currentSenderId = getDefaultPreferences().getString("KEY_CURRENT_SENDER_ID", "");
        if (currentSenderId.isEmpty())
            currentSenderId = null;
        return currentSenderId;
    }

    public static void setCurrentSenderId(String currentSenderId) {
        // Android treats putString with null as removing the key, so passing null also reads back
        // as null.
        getDefaultPreferences().edit().putString("KEY_CURRENT_SENDER_ID", currentSenderId).commit();
    }

    public static void setEnableLogs(boolean enableLogs) {
        getDefaultPreferences().edit().putBoolean("ENABLE_LOGS", enableLogs).commit();
    }

    public static boolean getEnableLogs() {
        // Logging stays on until it is explicitly turned off.
        return getDefaultPreferences().getBoolean("ENABLE_LOGS", true);
    }

    public static void setDbName(String dbName) {
        getDefaultPreferences().edit().putString("DB_NAME", dbName).commit();
    }

    public static String getDbName() {
        // Returns an empty string when no name was stored.
        return getDefaultPreferences().getString("DB_NAME", "");
    }

    /**
     * Remembers whether the auto-start settings dialog has been shown; it reads false until set.
     */
    public static void setDialogForAutoStartWasShowed(boolean b) {
        getDefaultPreferences().edit().putBoolean("AUTO_START_SETTINGS_DIALOG_WAS_SHOWED", b).commit();
    }

    public static boolean isDialogForAutoStartWasShowed() {
        return getDefaultPreferences().getBoolean("AUTO_START_SETTINGS_DIALOG_WAS_SHOWED", false);
    }
}
