/*
 * Tracks whether the network and GPS location providers are enabled and reports each change to a
 * callback. The constructor reads the current state from LocationManager, connect() subscribes
 * this listener to the providers that exist, and disconnect() removes that subscription. Provider
 * events then update the two flags, and both flags go to the callback together, so the receiver
 * always gets the full state.
 */
package ru.gs.draralor.tracker.core.receivers;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Класс для мониторинга доступности локационных провайдеров
 */
public class LocationProvidersStateListener implements LocationListener {
    /**
     * Filled by refreshData in the constructor and then kept current by onProviderEnabled and
     * onProviderDisabled; refreshData can be called again to resync them by hand.
     */
    private boolean networkLocationProviderEnable;
    private boolean gpsLocationProviderEnable;
    LocationProviderListenerCallback callback;
    LocationManager locationManager;

    public LocationProvidersStateListener(LocationManager locationManager, LocationProviderListenerCallback locationProviderListenerCallback) {
        callback = locationProviderListenerCallback;
        this.locationManager = locationManager;
        refreshData();
    }

    /**
     * Уровень доступности провайдеров. Обновляется не только при событии, но и при вызове с ручную
     */
    public void refreshData(){
        networkLocationProviderEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        gpsLocationProviderEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Подключиться к существующим провайдерам
     */
    @SuppressLint("MissingPermission")
    public void connect(){
        // requestLocationUpdates throws IllegalArgumentException for a provider the device lacks,
        // so each provider is subscribed only if getAllProviders lists it.
        if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            // The maximal time and distance mean no real fixes are wanted; the subscription only
            // makes the system call onProviderEnabled and onProviderDisabled.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    Long.MAX_VALUE, Float.MAX_VALUE, LocationProvidersStateListener.this);
        }
        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    Long.MAX_VALUE, Float.MAX_VALUE, LocationProvidersStateListener.this);
        }
    }

    public void disconnect() {
        // removeUpdates also covers a provider that was never subscribed, so disconnect is
        // harmless after a partial connect.
        if(locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        //Только детектируем доступность утилит, локация нам не нужна!
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //Пока не используется
    }

    @Override
    public void onProviderEnabled(String provider) {
        // A provider name other than network or GPS leaves both flags as they were, but the
        // callback still fires with the unchanged pair.
        if(provider.equals(LocationManager.NETWORK_PROVIDER)) networkLocationProviderEnable = true;
        if(provider.equals(LocationManager.GPS_PROVIDER)) gpsLocationProviderEnable = true;
        // The callback is not checked for null, so the constructor must get a non-null one. For
        // example, GPS turned on while network is off gives (false, true).
        callback.onChangeProvidersAvailability(networkLocationProviderEnable, gpsLocationProviderEnable);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if(provider.equals(LocationManager.NETWORK_PROVIDER)) networkLocationProviderEnable = false;
        if(provider.equals(LocationManager.GPS_PROVIDER)) gpsLocationProviderEnable = false;
        // Same rule as onProviderEnabled: with both on, disabling network sends (false, true).
        callback.onChangeProvidersAvailability(networkLocationProviderEnable, gpsLocationProviderEnable);
    }

    /**
     * Интерфейс для прокидывания данных о событии
     */
    public interface LocationProviderListenerCallback{
        /**
         * Изменение набора доступных провайдеров локаций
         * @param networkProviderEnable доступен ли network провайдер
         * @param gpsProviderEnable доступен ли gps провайдер
         */
        void onChangeProvidersAvailability(boolean networkProviderEnable, boolean gpsProviderEnable);
    }
}
