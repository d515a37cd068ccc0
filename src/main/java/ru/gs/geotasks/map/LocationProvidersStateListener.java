/*
 * Tracks whether the network and GPS location providers are enabled and reports each change to a
 * callback. The constructor reads the current state from the LocationManager. connect then
 * registers this object with each provider that exists and whose permission is granted. After
 * that, the framework's enable and disable notifications update the two flags and push both values
 * to the callback. Position updates are ignored, and the getters expose the last known flags.
 */
package ru.gs.geotasks.map;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ru.gs.geotasks.ApplicationPermission;

public class LocationProvidersStateListener implements LocationListener {
    LocationProviderListenerCallback callback;
    LocationManager locationManager;

    private boolean networkLocationProviderEnable;
    private boolean gpsLocationProviderEnable;

    public LocationProvidersStateListener(LocationManager locationManager, LocationProviderListenerCallback callback) {
        this.callback = callback;
        this.locationManager = locationManager;
        refreshData();
    }

    /**
     * Re-reads both flags directly from the LocationManager without notifying the callback; the
     * constructor uses it to set the starting state.
     */
    public void refreshData() {
        networkLocationProviderEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        gpsLocationProviderEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    public void connect() {
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && ApplicationPermission.LocationPermission.isAllowed()) {
            // The largest possible interval and distance make position updates practically never
            // due, so the registration serves to deliver onProviderEnabled and onProviderDisabled.
            // The network provider is gated by LocationPermission, GPS by MonitoringPermission.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Long.MAX_VALUE, Float.MAX_VALUE, this);
        }
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                && ApplicationPermission.MonitoringPermission.isAllowed()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Long.MAX_VALUE, Float.MAX_VALUE, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkLocationProviderEnable = true;
        }
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsLocationProviderEnable = true;
        }
        // A provider other than network or GPS changes neither flag, yet the callback still fires
        // with the current pair.
        callback.changeLocationNotificationState(networkLocationProviderEnable, gpsLocationProviderEnable);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkLocationProviderEnable = false;
        }
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsLocationProviderEnable = false;
        }
        // Example: turning GPS off while network stays on results in
        // changeLocationNotificationState(true, false).
        callback.changeLocationNotificationState(networkLocationProviderEnable, gpsLocationProviderEnable);

    }

    public boolean isNetworkLocationProviderEnable() {
        return networkLocationProviderEnable;
    }

    public boolean isGpsLocationProviderEnable() {
        return gpsLocationProviderEnable;
    }

    public interface LocationProviderListenerCallback {
        /**
         * @param networkLocationProviderEnable mean does provider enable or disable
         * @param gpsLocationProviderEnable     mean does provider enable or disable
         */
        void changeLocationNotificationState(boolean networkLocationProviderEnable, boolean gpsLocationProviderEnable);
    }
}
