package ru.gs.draralor.tracker.core.enums;

import android.location.LocationManager;

/**
 * Provider of Android's LocationManager; the value is the provider's name.
 */
public enum LmProviderType {
    GPS_PROVIDER(LocationManager.GPS_PROVIDER),
    NETWORK_PROVIDER(LocationManager.NETWORK_PROVIDER),
    PASSIVE_PROVIDER(LocationManager.PASSIVE_PROVIDER);

    private final String value;

    LmProviderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
