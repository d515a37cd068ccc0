/*
 * Starts TrackerService when a broadcast reaches this receiver, after logging the event, so
 * tracking left in work resumes without user action.
 */
package ru.gs.draralor.tracker.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.PrefsManager;
import ru.gs.draralor.tracker.core.TrackerService;

/**
 * <p>BroadcastReceiver, который ждет пока в телефоне будет включена загрузка программ</p>
 */
public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DeviceBootReceiver", "onReceive");
        TrackerManager.saveLog("DeviceBootReceiver onReceive");
        // The context passed to onReceive is not used; the service starts only if TrackerManager
        // holds a context, PrefsManager reports the tracker in work and the service is not already
        // running.
        if(TrackerManager.getContext() != null && PrefsManager.isTrackerInWork() && !TrackerManager.isServiceRunning()) {
            Intent startIntent = new Intent(TrackerManager.getContext(), TrackerService.class);
            TrackerManager.getContext().startService(startIntent);
        }
    }
}
