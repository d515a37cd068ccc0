package ru.gs.draralor.tracker.core.enums;

/**
 * Which API collects locations: Android's LocationManager or the fused provider of Play services.
 */
public enum LocationsProviderType {
    LOCATION_MANAGER,
    FUSED_LOCATION_PROVIDER_API
}
