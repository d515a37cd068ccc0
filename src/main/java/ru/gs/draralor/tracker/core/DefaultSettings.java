/*
 * Holds the default location settings: the location manager as the provider, GPS as its update
 * source, and high-accuracy priority for fused updates.
 */
package ru.gs.draralor.tracker.core;

import ru.gs.draralor.tracker.core.enums.FusedPriority;
import ru.gs.draralor.tracker.core.enums.LmProviderType;
import ru.gs.draralor.tracker.core.enums.LocationsProviderType;

public class DefaultSettings {

    public static final LocationsProviderType DEFAULT_PROVIDER = LocationsProviderType.LOCATION_MANAGER;

    public static final LmProviderType LOCATION_MANAGER_UPDATES_PROVIDER = LmProviderType.GPS_PROVIDER;

    public static final FusedPriority FUSED_LOCATION_UPDATES_PRIORITY = FusedPriority.PRIORITY_HIGH_ACCURACY;
}
