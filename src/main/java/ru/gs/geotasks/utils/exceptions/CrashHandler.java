/*
 * Stops the tracker when an uncaught exception reaches this handler, then passes the exception on
 * to the handler that was the default when this one was built. The notification manager reference
 * acts only as a flag: it is cleared on the first call, so a later call skips the tracker step.
 */
package ru.gs.geotasks.utils.exceptions;

import android.app.NotificationManager;
import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import ru.gs.draralor.tracker.TrackerManager;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final int NOTIFICATION_ID = 0;

    private Thread.UncaughtExceptionHandler defaultUEH;
    private Context context;
    private NotificationManager notificationManager;

    public CrashHandler(Context context) {
        this.context = context;
        // Captured at construction, so this handler must be created before it is installed as the
        // default; otherwise it would capture and call itself.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (notificationManager != null) {
            try {
                if (TrackerManager.isServiceRunning()) {
                    TrackerManager.stopTracker();
                }
            } catch (Throwable iEx) {
                ThrowableExtension.printStackTrace(iEx);
            }
        }
        notificationManager = null;
        defaultUEH.uncaughtException(t, e);
    }
}
