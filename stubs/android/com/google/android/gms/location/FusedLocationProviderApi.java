// Stand-in for Play services' fused location API: delivers what Android's LocationManager gives, from the provider that the priority asks for.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener managerListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // high accuracy takes GPS; balanced and low power take the network provider
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The request's interval is not used: the fastest interval becomes the minimum time
        // between updates. The client's connection is never checked, unlike Play services, which
        // throws IllegalStateException while the client is not connected.
        locationManager(client).requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
                managerListener, Looper.getMainLooper());
        synchronized (listeners) {
            listeners.put(listener, managerListener);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener managerListener;
        synchronized (listeners) {
            managerListener = listeners.remove(listener);
        }
        if (managerListener != null) {
            locationManager(client).removeUpdates(managerListener);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
