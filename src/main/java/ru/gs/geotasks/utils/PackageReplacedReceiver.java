/*
 * When it receives a broadcast, restarts location tracking if the stored preferences say tracking
 * was on, the tracker service is not running and an account is signed in.
 */
package ru.gs.geotasks.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.gs.geotasks.MyApp;
import ru.gs.draralor.tracker.TrackerManager;

public class PackageReplacedReceiver extends BroadcastReceiver {

    public PackageReplacedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = MyApp.getInstance().getDefaultPreferences();
        // All three conditions must hold. Afterwards the tracker_in_work flag is cleared with a
        // synchronous commit, so a later broadcast restarts nothing unless other code sets the
        // flag again.
        if (settings.getBoolean("tracker_in_work", false) && !TrackerManager.isServiceRunning() && MyApp.getAccount() != null) {
            // отслеживание в работе, но сервис не запущен
            // запускаем сервис
            MyApp.getTrackingManager().startTracker();

            // ставим признак, что трекер не в работе
            settings.edit().putBoolean("tracker_in_work", false).commit();
        }
    }
}
