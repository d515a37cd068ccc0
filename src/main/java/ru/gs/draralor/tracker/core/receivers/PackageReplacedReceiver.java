/*
 * Starts TrackerService when a broadcast reaches this receiver, after logging the event, so
 * tracking that was in work continues after the app is updated.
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
 * <p>BroadcastReceiver, который ждет событие PACKAGE_REPLACED.</p>
 * <p>Это событие возникает при обновлении приложения.</p>
 * <p>Используем его для того чтобы запустить {@link TrackerService}</p>
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PackageReplaced inner", this.toString());
        TrackerManager.saveLog("PackageReplacedReceiver onReceive");
        // Uses the same three checks as the boot receiver: a context held by TrackerManager, the
        // tracker in work in PrefsManager, and the service not yet running; otherwise nothing
        // happens.
        if(TrackerManager.getContext() != null && PrefsManager.isTrackerInWork() && !TrackerManager.isServiceRunning()) {
            Intent startIntent = new Intent(TrackerManager.getContext(), TrackerService.class);
            TrackerManager.getContext().startService(startIntent);
        }
    }
}
