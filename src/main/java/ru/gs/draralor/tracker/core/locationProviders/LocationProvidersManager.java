package ru.gs.draralor.tracker.core.locationProviders;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedList;

import ru.gs.draralor.tracker.TrackerManager;

/**
 * Подключает определение местоположения через FusedLocationProviderApi или LocationManager
 * в соответствии с настройками TrackerManager и передаёт полученные адреса слушателю.
 */
public class LocationProvidersManager implements FusedLocationProvider.FusedLocationChangedListener, LmLocationProvider.LmLocationChangedListener {
    // Используемый для получения локации
    private LocationManager locationManager;

    // API, который предоставляет объекты Location
    private GoogleApiClient googleApiClient;

    // Слушаетль, к которому присоединяется данное определение местоположения
    public interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    // Слушатель изменений местоположения
    private LocationChangedListener locationChangedListener;

    // Определение местоположения при получении адреса от FusedLocationProviderApi
    private FusedLocationProvider mFusedLocationProvider;
    // Определение местоположения при получении адреса от LocationManager.LmProvider
    private LmLocationProvider mLmLocationProvider;
    // Провайдеры, подключенные для разового получения текущего адреса
    private LinkedList<LmLocationProvider> mLmLocationProviderListenersToRemove = new LinkedList<>();

    /**
     * Both sources are kept so connect() can choose between them each time by the tracker
     * settings.
     */
    public LocationProvidersManager(LocationManager locationManager, GoogleApiClient googleApiClient, LocationChangedListener locationChangedListener) {
        this.locationManager = locationManager;
        this.googleApiClient = googleApiClient;
        this.locationChangedListener = locationChangedListener;
    }

    /**
     * Reconnecting reuses the existing provider after disconnecting it, so parameter changes
     * replace the old subscription instead of adding one. A provider of the other type is left
     * connected.
     */
    public void connect(int locationUpdatesTimeInterval, int locationUpdatesDistanceInterval) {
        // получаем провайдер от Location API в соответствии с заданными параметрами
        switch (TrackerManager.getLocationUpdatesProvider()) {
            case LOCATION_MANAGER:
                if (mLmLocationProvider != null) {
                    mLmLocationProvider.disconnect();
                } else {
                    mLmLocationProvider = new LmLocationProvider(this, locationManager);
                }
                TrackerManager.saveLogForSender("LOCATION_MANAGER, " +
                        "provider = " + TrackerManager.getLmProvider().getValue() + ", " +
                        "timeInterval = " + locationUpdatesTimeInterval + ", " +
                        "distInterval = " + locationUpdatesDistanceInterval);
                // Начинаем получение обновления адреса от определенного LocationManager.LmProvider в соответствии с заданными параметрами
                mLmLocationProvider.connect(TrackerManager.getLmProvider().getValue(),
                        // интервал в секундах между обновлениями адреса
                        locationUpdatesTimeInterval,
                        // смещение в метрах
                        locationUpdatesDistanceInterval);
                break;
            case FUSED_LOCATION_PROVIDER_API:
                if (mFusedLocationProvider != null) {
                    mFusedLocationProvider.disconnect();
                } else {
                    mFusedLocationProvider = new FusedLocationProvider(this, googleApiClient);
                }
                TrackerManager.saveLogForSender("FUSED_LOCATION_PROVIDER_API, " +
                        "priority = " + TrackerManager.getFusedPriority().toString() + ", " +
                        "timeInterval = " + locationUpdatesTimeInterval + ", " +
                        "distInterval = " + locationUpdatesDistanceInterval);
                // The interval goes to the fused API unconverted, while the location-manager path
                // treats it as seconds.
                mFusedLocationProvider.connect(TrackerManager.getFusedPriority().getValue(),
                        // интервал между обновлениями адреса
                        locationUpdatesTimeInterval,
                        // смещение в метрах
                        locationUpdatesDistanceInterval);
                break;
        }
    }

    // Метод возвращает последний адрес определения, на всякий случай
    public Location getLastKnownLocation() {
        // TODO добавить в гугл сервис
        return locationManager.getLastKnownLocation("gps");
    }

    // Разовый запрос текущего местоположения
    public void connectForSingleUpdate() {
        // Each single request gets a fresh instance because one instance cannot serve two
        // listeners; it is kept in the list until its fix arrives or disconnect() runs.
        if (locationManager != null) {
            LmLocationProvider lmLocationProvider = new LmLocationProvider(this, locationManager);
            mLmLocationProviderListenersToRemove.add(lmLocationProvider);
            lmLocationProvider.connectForSingleUpdate(TrackerManager.getLmProvider().getValue());
        }
    }

    public void disconnect() {
        if (mLmLocationProvider != null) {
             mLmLocationProvider.disconnect();
            mLmLocationProvider = null;
        }

        if (mFusedLocationProvider != null) {
            mFusedLocationProvider.disconnect();
            mFusedLocationProvider = null;
        }
        // Pending single requests that never produced a fix are removed here so they stop
        // delivering after shutdown.
        for (LmLocationProvider listener : mLmLocationProviderListenersToRemove) {
            listener.disconnect();
        }
        mLmLocationProviderListenersToRemove.clear();
    }

    @Override
    public void onFusedLocationChanged(Location location) {
        TrackerManager.saveLogForSender("onFusedLocationChanged()");
        locationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        TrackerManager.saveLogForSender("onLmLocationChanged()");
        locationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onLocationChanged(Location location, LmLocationProvider listenerToRemove) {
        TrackerManager.saveLogForSender("onLocationChanged() for single update");
        locationChangedListener.onLocationChanged(location);
        // Unregistered and dropped after forwarding the fix, so each single request yields at most
        // one location.
        listenerToRemove.disconnect();
        mLmLocationProviderListenersToRemove.remove(listenerToRemove);
    }
}
