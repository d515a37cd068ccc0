// Stand-in for Play services' activity recognition API: keeps the update requests (interval per PendingIntent), for whoever plays the host to read and fire.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionApi {
    private final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        // The client is ignored, so it need not be connected. Play services throws
        // IllegalStateException for a client that is not yet connected.
        requests.put(callbackIntent, detectionIntervalMillis);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /**
     * The detection interval requested for the intent, or null when no updates are requested.
     */
    public synchronized Long getDetectionInterval(PendingIntent callbackIntent) {
        return requests.get(callbackIntent);
    }
}
