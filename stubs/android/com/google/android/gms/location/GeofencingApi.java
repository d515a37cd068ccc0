// Stand-in for Play services' geofencing API: keeps the added geofences per PendingIntent, for whoever plays the host to read and fire.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<PendingIntent, Map<String, Geofence>> geofences = new LinkedHashMap<>();

    /**
     * A geofence with the request id of one already kept for the intent replaces it.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // Added geofences are only stored: nothing here detects a transition or sends the
        // PendingIntent, as Play services does.
        Map<String, Geofence> kept = geofences.get(pendingIntent);
        if (kept == null) {
            kept = new LinkedHashMap<>();
            geofences.put(pendingIntent, kept);
        }
        for (Geofence geofence : request.getGeofences()) {
            kept.put(geofence.getRequestId(), geofence);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.remove(pendingIntent);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /**
     * The geofences kept for the intent.
     */
    public synchronized List<Geofence> getGeofences(PendingIntent pendingIntent) {
        // Play services' GeofencingApi has no such getter.
        Map<String, Geofence> kept = geofences.get(pendingIntent);
        return kept != null ? new ArrayList<>(kept.values()) : new ArrayList<Geofence>();
    }
}
