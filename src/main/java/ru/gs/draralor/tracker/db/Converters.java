package ru.gs.draralor.tracker.db;

import android.arch.persistence.room.TypeConverter;

import ru.gs.draralor.tracker.core.enums.FusedPriority;
import ru.gs.draralor.tracker.core.enums.LmProviderType;
import ru.gs.draralor.tracker.core.enums.LocationsProviderType;
import ru.gs.draralor.tracker.core.enums.UseFeature;

/**
 * Room type converters of the tracker database. A value that is not set is stored as a code that
 * reads back as not set (null, or UNKNOWN for UseFeature), so the settings fall back to the common
 * and default ones.
 */
public class Converters {

    @TypeConverter
    public static int toInt(LocationsProviderType type) {
        // 0 is "not set"
        return type == null ? 0 : type.ordinal() + 1;
    }

    @TypeConverter
    public static LocationsProviderType toLocationsProvider(int value) {
        LocationsProviderType[] types = LocationsProviderType.values();
        return value > 0 && value <= types.length ? types[value - 1] : null;
    }

    @TypeConverter
    public static int toInt(FusedPriority priority) {
        return priority == null ? 0 : priority.getValue();
    }

    @TypeConverter
    public static FusedPriority toFusedPriority(int value) {
        for (FusedPriority priority : FusedPriority.values()) {
            if (priority.getValue() == value) {
                return priority;
            }
        }
        return null;
    }

    @TypeConverter
    public static String toString(LmProviderType type) {
        return type == null ? null : type.getValue();
    }

    @TypeConverter
    public static LmProviderType toLmProvider(String value) {
        for (LmProviderType type : LmProviderType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    @TypeConverter
    public static int toInt(Boolean value) {
        // -1 is "not set"
        return value == null ? -1 : value ? 1 : 0;
    }

    @TypeConverter
    public static Boolean toBoolean(int value) {
        return value == 1 ? Boolean.TRUE : value == 0 ? Boolean.FALSE : null;
    }

    @TypeConverter
    public static int toInt(UseFeature feature) {
        return (feature == null ? UseFeature.UNKNOWN : feature).ordinal();
    }

    @TypeConverter
    public static UseFeature toUseFeature(int value) {
        UseFeature[] features = UseFeature.values();
        return value >= 0 && value < features.length ? features[value] : UseFeature.UNKNOWN;
    }
}
