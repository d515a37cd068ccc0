/*
 * Picks a color resource id for the monitoring status: the offline color when the tracker service
 * is not running, otherwise a color chosen from the providers' current status type.
 */
package ru.gs.draralor.tracker.core;

import ru.gs.draralor.tracker.R;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.providersStatus.ProvidersStatusManager;
import ru.gs.draralor.tracker.core.providersStatus.ProvidersStatusType;

public class ColorsManager {
    public static int getMonitoringStatusColor() {
        // Checked first, so a stopped service shows the offline color whatever the providers
        // report.
        if (!TrackerManager.isServiceRunning()) {
            return R.color.tracker_lib_offline_color;
        }
        return getColorByType();
    }

    /**
     * OK and WARNING map to their own colors; any other status type falls through to the error
     * color.
     */
    public static int getColorByType() {
        ProvidersStatusType providersStatusType = ProvidersStatusManager.getProvidersStatus().getStatusType();
        if (providersStatusType.equals(ProvidersStatusType.OK)) {
            return R.color.tracker_lib_monitoring_ok;
        }
        if (providersStatusType.equals(ProvidersStatusType.WARNING)) {
            return R.color.tracker_lib_monitoring_warning;
        }
        return R.color.tracker_lib_monitoring_error;
    }
}
