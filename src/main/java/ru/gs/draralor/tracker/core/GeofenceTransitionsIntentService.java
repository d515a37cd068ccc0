/*
 * Handles geofence transition intents on the IntentService worker thread. It reads the event from
 * the intent, takes the request id of the first triggering geofence, and forwards enter and exit
 * transitions through BroadcastsManager with that id as a long, an enter or exit flag and the
 * triggering location. Events that report an error are dropped.
 */
package ru.gs.draralor.tracker.core;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import ru.gs.draralor.tracker.core.receivers.BroadcastsManager;

public class GeofenceTransitionsIntentService extends IntentService {
    
    /**
     * Android instantiates an IntentService declared in the manifest through its no-argument
     * constructor; the string names the worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error events are dropped without logging.
        if (!geofencingEvent.hasError()) {
            String requestId = null;
            try {
                requestId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
            } catch(NumberFormatException exc) {
                Crashlytics.getInstance().core.logException(exc);
            }
            
            // The id goes through Long.parseLong, so geofences are expected to be registered with
            // numeric request ids; only the first triggering geofence is reported when several
            // fire together.
            if(requestId != null) {
                if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    Log.d(toString(), "GEOFENCE_TRANSITION_ENTER, geofence id = " + geofencingEvent.getTriggeringGeofences().get(0).getRequestId() + ", geofence count = " + geofencingEvent.getTriggeringGeofences().size());
                    // true marks an entry; the exit branch below passes false.
                    BroadcastsManager.sendGeoFenceEvent(Long.parseLong(requestId), true, geofencingEvent.getTriggeringLocation());
                }
                if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    Log.d(toString(), "GEOFENCE_TRANSITION_EXIT, geofence id = " + geofencingEvent.getTriggeringGeofences().get(0).getRequestId() + ", geofence count = " + geofencingEvent.getTriggeringGeofences().size());
                    BroadcastsManager.sendGeoFenceEvent(Long.parseLong(requestId), false, geofencingEvent.getTriggeringLocation());
                }
            }
        }
    }
}
