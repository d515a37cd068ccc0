package ru.gs.draralor.tracker.core.enums;

import com.google.android.gms.location.LocationRequest;

/**
 * Priority of the location request of the fused provider; the value is the LocationRequest priority.
 */
public enum FusedPriority {
    PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),
    PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
    PRIORITY_LOW_POWER(LocationRequest.PRIORITY_LOW_POWER);

    private final int value;

    FusedPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
