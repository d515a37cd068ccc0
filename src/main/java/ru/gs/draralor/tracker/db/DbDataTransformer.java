package ru.gs.draralor.tracker.db;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import com.google.protobuf.ByteString;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.db.entity.GaugeData;
import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;

/**
 * Makes the gauge records that are stored for sending (an AutomapGS.Gauge in GaugeData.data) and
 * turns stored rows into the packets of the daemon's protocol.
 */
public class DbDataTransformer {

    public static GaugeData createGaugeWithPointMetadata(Context context, Location location, String senderId) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        String batteryLevel = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) + "%" : "unknown";
        return createGauge("point_metadata", "provider=" + location.getProvider() + ";accuracy=" + location.getAccuracy()
                + ";battery=" + batteryLevel, location.getTime(), senderId);
    }

    public static GaugeData createGaugeWithUserState(boolean loggedIn, String senderId) {
        return createGauge("user_state", loggedIn ? "logged_in" : "logged_out", System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithAppVersion(String senderId) {
        Context context = TrackerManager.getContext();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        return createGauge("app_version", version, System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithOsType(String senderId) {
        return createGauge("os_type", "Android", System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithOsVersion(String senderId) {
        return createGauge("os_version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithMonitoringSystemManagementState(boolean monitoringOn, String senderId) {
        return createGauge("monitoring_state", monitoringOn ? "on" : "off", System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeDataWithLocationPermissionState(boolean isNetworkEnabled, boolean isGPSEnabled, String senderId) {
        return createGauge("location_providers", "network=" + isNetworkEnabled + ";gps=" + isGPSEnabled, System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithActivityRecognitionCode(int activityCode, String senderId) {
        return createGauge("activity", String.valueOf(activityCode), System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithGeofenceTransitionEnter(long geoFenceId, String senderId) {
        return createGauge("geofence_enter", String.valueOf(geoFenceId), System.currentTimeMillis(), senderId);
    }

    public static GaugeData createGaugeWithGeofenceTransitionExit(long geoFenceId, String senderId) {
        return createGauge("geofence_exit", String.valueOf(geoFenceId), System.currentTimeMillis(), senderId);
    }

    private static GaugeData createGauge(String name, String value, long time, String senderId) {
        GaugeData gaugeData = new GaugeData();
        gaugeData.senderSettingsId = senderId;
        gaugeData.data = AutomapGS.Gauge.newBuilder()
                .setTime(time)
                .setName(name)
                .setValue(value)
                .build()
                .toByteArray();
        return gaugeData;
    }

    /**
     * Latitude and longitude go as absolute values, north and east give the hemisphere.
     */
    public static AutomapGS.Packet getPointPacket(TrackerGlobalLocation location) {
        AutomapGS.Point point = AutomapGS.Point.newBuilder()
                .setNorth(location.getLat() >= 0)
                .setEast(location.getLon() >= 0)
                .setLat(Math.abs(location.getLat()))
                .setLon(Math.abs(location.getLon()))
                .setSpeed(location.getSpeed())
                .setHeight(location.getHeight())
                .setCourse(location.getCourse())
                .setHdop(location.getHdop())
                .setNavtime(location.getNavTime())
                .setGpsCount(location.getGpsCount())
                .build();
        return AutomapGS.Packet.newBuilder()
                .setType(AutomapGS.Packet.Type.POINT)
                .setData(point.toByteString())
                .build();
    }

    public static AutomapGS.Packet getPacket(GaugeData gaugeData) {
        return AutomapGS.Packet.newBuilder()
                .setType(AutomapGS.Packet.Type.GAUGE)
                .setData(ByteString.copyFrom(gaugeData.data))
                .build();
    }
}
