/*
 * Checks runtime permissions against the app context, and reports a missing permission through a
 * notification and an optional callback.
 */
package ru.gs.draralor.tracker.core;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import ru.gs.draralor.tracker.R;
import ru.gs.draralor.tracker.TrackerManager;

public class PermissionsManager {
    /**
     * OR check: returns true as soon as one permission is granted, and also for an empty list. For
     * example, A denied and B granted gives true after logging A. It is false only when every
     * permission is denied.
     */
    public static boolean checkPermissionsOr(String... permissions) {
        boolean isPermitted = true;
        if (permissions.length != 0) {
            isPermitted = false;
            for (String permission : permissions) {
                isPermitted = checkPermission(permission);
                if (isPermitted)
                    break;
            }
        }
        return isPermitted;
    }

    /**
     * Shows a monitoring-off notification, then passes the permissions to the registered callback
     * when there is one.
     */
    public static void reportAboutMissingPermission(String... permissions) {
        TrackerManager.saveLog("reportAboutMissingPermission");
        TrackerManager.sendNotification(TrackerManager.getContext().getString(R.string.tracker_lib_monitoring_was_turned_off),
                TrackerManager.getContext().getString(R.string.tracker_lib_permission_settings));
        if(TrackerManager.getTrackerManagerPermissionsCallback() != null)
            TrackerManager.getTrackerManagerPermissionsCallback().onTrackerStoppedBecauseOfMissingPermission(permissions);
    }

    /**
     * Logs each denied permission before returning false.
     */
    public static boolean checkPermission(String permission) {
        boolean mayUse = true;

        final int checkResult = ActivityCompat.checkSelfPermission(TrackerManager.getContext(), permission);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            TrackerManager.saveLog("Missing permission = " + permission);
            mayUse = false;
        }
        return mayUse;
    }
}
