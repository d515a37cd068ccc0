package ru.gs.draralor.tracker.core.locationProviders;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.PermissionsManager;
import ru.gs.draralor.tracker.core.enums.LmProviderType;

/**
 * Можно подписаться на local updates из множества провайдеров: от GPS до сетевого определения местоположения. Вы можете управлять
 * частотой обновл. адреса в зависимости от минимального интервала времени между обновлениями и минимального расстояния при котором нужно
 * отправлять обновления.
 */
// ВАЖНО!!! Нельзя в один экземпляр провайдера подписывать двух слушетелей.
// Для каждого слушателя нужно создавать отдельный экземпляр провайдера.
public class LmLocationProvider implements android.location.LocationListener {
    // Признак того, что провайдер подключен для разового определения адреса
    private boolean mConnectedForSingleUpdate = false;

    // Слушатель, к которому присосдиняется данное определение местоположения через событие onLocationChanged()
    private LmLocationChangedListener mLocationListenerForCallback;
    // Интерфейс для обработки событий об изменении местоположения
    public interface LmLocationChangedListener {
        void onLocationChanged(Location location);
        void onLocationChanged(Location location, LmLocationProvider listenerToRemove);
    }

    // Объект для получения местоположения
    private LocationManager mLocationManager;

    /**
     * One instance registers itself as the listener, so each subscriber needs its own instance; a
     * second connect() on the same instance re-registers the same listener.
     */
    public LmLocationProvider(LmLocationChangedListener locationListenerForCallback, LocationManager locationManager) {
        this.mLocationListenerForCallback = locationListenerForCallback;
        this.mLocationManager = locationManager;
    }

    /**
     * Register for location updates using the named provider and this listener
     * @param lmProviderType провайдер, который используют
     * @param locationUpdatesTimeInterval время в секундах между обновлениями адреса
     * @param locationUpdatesDistanceInterval расстояние в метрах между обновлениями адреса
     */
    public void connect(String lmProviderType, int locationUpdatesTimeInterval, int locationUpdatesDistanceInterval) {
         // A missing permission stops the whole tracker rather than only skipping this provider.
         if (!checkPermissions(lmProviderType)) {
             TrackerManager.stopTracker();
         } else {
             TrackerManager.saveLogForSender("LmLocationProvider connect(), this = " + this.toString());
             // Начинаем получение обновления адреса от определенного LocationManager.LmProvider в соответствии с заданными параметрами
             mLocationManager.requestLocationUpdates(
                     // провайдер, с которого читать обнолвение адреса
                     lmProviderType,
                     // интервал в миллисекундах между обновлениями адреса
                     locationUpdatesTimeInterval * 1000,
                     // смещение в метрах
                     locationUpdatesDistanceInterval,
                     this);
         }
    }

    /**
     * Register for a single location update using the named provider and this listener
     * @param lmProviderType провайдер, который используют
     */
    public void connectForSingleUpdate(String lmProviderType) {
        if (!checkPermissions(lmProviderType)) {
            TrackerManager.stopTracker();
        } else {
            // Set before the request so the first delivered fix is routed to the two-argument
            // callback, letting the owner remove this instance.
            mConnectedForSingleUpdate = true;
            TrackerManager.saveLogForSender("LmLocationProvider connectForSingleUpdate()");
            // A null Looper makes the callback arrive on the calling thread's looper, so this must
            // be called from a thread that has one.
            mLocationManager.requestSingleUpdate(lmProviderType, this, null);
        }
    }

    /**
     * Removes all location updates for the specified LocationListener
     */
    public void disconnect() {
        // Прекращаем получение обновления местоположения раз определенного LocationManager.LmProvider
        TrackerManager.saveLogForSender("LmLocationProvider disconnect(), this = " + this.toString());
        // Safe to call repeatedly; it removes every request registered with this instance, single
        // or periodic.
        mLocationManager.removeUpdates(this);
    }

    // Выполняется при обновлении местоположения
    @Override
    public void onLocationChanged(Location location) {
        // Single-update instances pass themselves back so the owner can unregister and drop them
        // after one fix.
        if (mConnectedForSingleUpdate) {
            mLocationListenerForCallback.onLocationChanged(location, this);
        } else {
            mLocationListenerForCallback.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // Проверка разрешений
    private boolean checkPermissions(String lmProviderType) {
        // Only the GPS provider demands fine permission; network and passive accept either fine or
        // coarse.
        if (lmProviderType.equals(LmProviderType.GPS_PROVIDER.getValue())) {
            // Если выбираем только gps провайдер, то нужно ACCESS_FINE_LOCATION разрешение для получение адреса
            if (!PermissionsManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionsManager.reportAboutMissingPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                return false;
            }
        } else {
             // Нужно хотя бы одно ACCESS_FINE_LOCATION или ACCESS_COARSE_LOCATION разрешение для получения адреса
            if (!PermissionsManager.checkPermissionsOr(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionsManager.reportAboutMissingPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                return false;
            }
        }
        return true;
    }
}
