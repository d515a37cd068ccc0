/*
 * Keeps one shared ProvidersStatus and recomputes it from the device's GPS and network-location
 * switches, the configured location source and the internet state. The status object is created on
 * first access and is then changed in place, so any caller holding a reference sees later updates.
 * updateProvidersStatus first sets the collecting flag, the severity and the text from the
 * provider settings. A final step then sets the sending flag and may raise OK to WARNING when
 * offline, but it never replaces an ERROR.
 */
package ru.gs.draralor.tracker.core.providersStatus;

import ru.gs.draralor.tracker.R;
import ru.gs.draralor.tracker.TrackerManager;

// Менеджер состояния провайдером геолокации
public class ProvidersStatusManager {
    // Статус состояния провайдеров геолокации
    private static ProvidersStatus providersStatus;

    /**
     * A new ProvidersStatus starts with every flag true and status OK, so before the first update
     * callers see a fully working state.
     */
    public static ProvidersStatus getProvidersStatus() {
        if (providersStatus == null) {
            providersStatus = new ProvidersStatus();
        }
        return providersStatus;
    }

    /**
     * Обновить статус providersStatuses
     * @param isNetworkEnabled включен ли на устройстве wifi или сотовая позиция
     * @param isGPSEnabled включен ли на устройстве GPS
     */
    public static void updateProvidersStatus(boolean isNetworkEnabled, boolean isGPSEnabled) {
        // Going through the getter means the first update also writes into the shared instance;
        // this local name hides the static field.
        ProvidersStatus providersStatus = ProvidersStatusManager.getProvidersStatus();
        providersStatus.setNetworkEnabled(isNetworkEnabled);
        providersStatus.setGPSEnabled(isGPSEnabled);
        // The online state is read up front but is used only in the final sending step after the
        // switch.
        boolean isNetworkStateOnline = TrackerManager.isNetworkStateOnline();

        // Neither switch has a default branch, so a value that is not listed leaves the collecting
        // flag, status and text from the previous update unchanged.
        switch (TrackerManager.getLocationUpdatesProvider()) {
            case LOCATION_MANAGER:
                // For GPS_PROVIDER both switches matter: both off gives ERROR, and both on gives
                // OK. GPS off with network on gives ERROR, and GPS on with network off gives
                // WARNING while points are still collected.
                switch (TrackerManager.getLmProvider()) {
                    case GPS_PROVIDER:
                        if (!isGPSEnabled && !isNetworkEnabled) {
                            providersStatus.setArePointsCollecting(false);
                            providersStatus.setStatusType(ProvidersStatusType.ERROR);
                            providersStatus.setDefaultErrorWarningText(TrackerManager.getContext().getString(R.string.tracker_lib_must_activate_geolocation));
                        } else if (isGPSEnabled && isNetworkEnabled) {
                            providersStatus.setArePointsCollecting(true);
                            providersStatus.setStatusType(ProvidersStatusType.OK);
                            providersStatus.setDefaultErrorWarningText(null);
                        } else if (!isGPSEnabled) {
                            providersStatus.setArePointsCollecting(false);
                            providersStatus.setStatusType(ProvidersStatusType.ERROR);
                            providersStatus.setDefaultErrorWarningText(
                                    TrackerManager.getContext().getString(R.string.tracker_lib_must_activate_gps_cell_location));
                        } else {
                            providersStatus.setArePointsCollecting(true);
                            providersStatus.setStatusType(ProvidersStatusType.WARNING);
                            providersStatus.setDefaultErrorWarningText(
                                    TrackerManager.getContext().getString(R.string.tracker_lib_recommend_activate_gps_cell_location));
                        }
                        break;
                    // The network provider's result depends only on the network switch, and the
                    // GPS state is ignored.
                    case NETWORK_PROVIDER:
                        if (!isNetworkEnabled) {
                            providersStatus.setArePointsCollecting(false);
                            providersStatus.setStatusType(ProvidersStatusType.ERROR);
                            providersStatus.setDefaultErrorWarningText(
                                    TrackerManager.getContext().getString(R.string.tracker_lib_must_activate_gps_cell_location_or_network_provider));
                        } else {
                            providersStatus.setArePointsCollecting(true);
                            providersStatus.setStatusType(ProvidersStatusType.OK);
                            providersStatus.setDefaultErrorWarningText(null);
                        }
                        break;
                    // The passive provider is always reported as OK, whatever the switches say.
                    case PASSIVE_PROVIDER:
                        providersStatus.setArePointsCollecting(true);
                        providersStatus.setStatusType(ProvidersStatusType.OK);
                        providersStatus.setDefaultErrorWarningText(null);
                        break;
                }
                break;
            case FUSED_LOCATION_PROVIDER_API:
            switch (TrackerManager.getFusedPriority()) {
                // With high accuracy, one missing source gives WARNING and collection continues,
                // which is milder than the GPS_PROVIDER case where GPS off gives ERROR.
                case PRIORITY_HIGH_ACCURACY:
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        providersStatus.setArePointsCollecting(false);
                        providersStatus.setStatusType(ProvidersStatusType.ERROR);
                        providersStatus.setDefaultErrorWarningText(TrackerManager.getContext().getString(R.string.tracker_lib_must_activate_geolocation));
                    } else if (isGPSEnabled && isNetworkEnabled) {
                        providersStatus.setArePointsCollecting(true);
                        providersStatus.setStatusType(ProvidersStatusType.OK);
                        providersStatus.setDefaultErrorWarningText(null);
                    } else {
                        providersStatus.setArePointsCollecting(true);
                        providersStatus.setStatusType(ProvidersStatusType.WARNING);
                        providersStatus.setDefaultErrorWarningText(
                                TrackerManager.getContext().getString(R.string.tracker_lib_recommend_activate_gps_cell_location));
                    }
                    break;
                // Balanced power gives ERROR only when network location is off; GPS alone does not
                // count.
                case PRIORITY_BALANCED_POWER_ACCURACY:
                    if (!isNetworkEnabled) {
                        providersStatus.setArePointsCollecting(false);
                        providersStatus.setStatusType(ProvidersStatusType.ERROR);
                        providersStatus.setDefaultErrorWarningText(
                                TrackerManager.getContext().getString(R.string.tracker_lib_must_activate_gps_cell_location_or_network_provider));
                    } else {
                        providersStatus.setArePointsCollecting(true);
                        providersStatus.setStatusType(ProvidersStatusType.OK);
                        providersStatus.setDefaultErrorWarningText(null);
                    }
                    break;
                // Low power needs either source, and it reports ERROR only when both are off.
                case PRIORITY_LOW_POWER:
                    if (!isNetworkEnabled && !isGPSEnabled) {
                        providersStatus.setArePointsCollecting(false);
                        providersStatus.setStatusType(ProvidersStatusType.ERROR);
                        providersStatus.setDefaultErrorWarningText(TrackerManager.getContext().getString(R.string.tracker_lib_must_activate_geolocation));
                    } else {
                        providersStatus.setArePointsCollecting(true);
                        providersStatus.setStatusType(ProvidersStatusType.OK);
                        providersStatus.setDefaultErrorWarningText(null);
                    }
                    break;
            }
            break;
        }
        // The sending flag simply follows the internet state; it is independent of the provider
        // checks above.
        if (isNetworkStateOnline) {
            providersStatus.setArePointsSending(true);
        } else {
            providersStatus.setArePointsSending(false);
            // When offline, OK or WARNING becomes WARNING with the internet text, but ERROR keeps
            // its own text. Example: NETWORK_PROVIDER with network location on (OK) while offline
            // ends as WARNING, with points collecting and not sending.
            if (!providersStatus.getStatusType().equals(ProvidersStatusType.ERROR)) {
                providersStatus.setStatusType(ProvidersStatusType.WARNING);
                providersStatus.setDefaultErrorWarningText(
                        TrackerManager.getContext().getString(R.string.tracker_lib_need_internet_for_location_sending));
            }
        }
    }
}
