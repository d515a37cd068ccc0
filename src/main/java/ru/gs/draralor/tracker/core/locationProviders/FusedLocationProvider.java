package ru.gs.draralor.tracker.core.locationProviders;

import android.Manifest;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.PermissionsManager;

/**
 * The fused location provider is a location API in Google Play Services that intelligently manages the underlying
 * technology to get the location with the best accuracy and energy efficiency.
 */
public class FusedLocationProvider {
    // Слушатель, к которому присоединяется данное определение местоположения через событие onLocationChanged()
    private LocationListener mLocationListener;

    // Слушатель, которому передаются полученные местоположения
    private FusedLocationChangedListener mLocationChangedListener;
    // Интерфейс для обработки событий об изменении местоположения
    public interface FusedLocationChangedListener {
        void onFusedLocationChanged(Location location);
    }

    // API, который предоставляет объекты Location
    private GoogleApiClient mGoogleApiClient;

    /**
     * The client is not connected here; connect() and disconnect() do nothing until the caller has
     * connected it.
     */
    public FusedLocationProvider(FusedLocationChangedListener locationChangedListener, GoogleApiClient googleApiClient) {
        this.mGoogleApiClient = googleApiClient;
        mLocationChangedListener = locationChangedListener;
    }

    /**
     * Does nothing when the client is not connected, so no listener is created and a later
     * disconnect() has nothing to remove. timeInterval is passed to setFastestInterval as given,
     * with no unit conversion.
     */
    public void connect(int priority, long timeInterval, int distInterval) {
        if (mGoogleApiClient.isConnected()) {
            TrackerManager.saveLogForSender("FusedLocationProvider connect()");

            // Начинаем получение обновления адреса от FusedLocationProviderApi в соответствии с заданными параметрами
            LocationRequest locationRequest = LocationRequest.create()
                    // приоритет в частоту определения адреса
                    .setPriority(priority)
                    // желаемая частота получения адресов от FusedLocationProviderApi
                    .setInterval(timeInterval)
                    // самая быстрая частота получения адресов от FusedLocationProviderApi
                    .setFastestInterval(timeInterval)
                    // минимальное смещение в метрах между обновлениями адреса
                    .setSmallestDisplacement(distInterval);

            // A new listener replaces the previous one on every call, so disconnect() must run
            // before reconnecting or the old subscription can no longer be removed.
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocationChangedListener.onFusedLocationChanged(location);
                }
            };

            // Either fine or coarse permission is enough; without both, the whole tracker is
            // stopped, not just this provider.
            if (!PermissionsManager.checkPermissionsOr(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionsManager.reportAboutMissingPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                TrackerManager.stopTracker();
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
            }
        }
    }

    /**
     * Removes updates for the most recently created listener only.
     */
    public void disconnect() {
        if (mGoogleApiClient.isConnected() && mLocationListener != null) {
            TrackerManager.saveLogForSender("FusedLocationProvider disconnect()");

            // Прекращаем получение обновления местоположения от FusedLocationProviderApi
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
    }

}
