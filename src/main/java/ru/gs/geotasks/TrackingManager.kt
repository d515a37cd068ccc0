/*
 * Connects the app to the TrackerManager tracking library, keyed per account by the account id
 * used as the sender id. setUpTracker registers callbacks, the database name and logging, then
 * runs a one-time migration guarded by a preference flag. The migration replays legacy location
 * rows into tracker storage, wipes the old tables and chooses a monitoring mode. Mode selection
 * drops legacy preference keys, applies the default or easiest JMonitoringMode, stores its id and
 * refreshes places on a background thread. Both start methods run mode selection first whenever
 * the tracker has no base settings for the current sender.
 */
package ru.gs.geotasks

import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.orm.SugarRecord

import ru.gs.geotasks.nav.NavigationActivity
import ru.gs.geotasks.rest.retrofit.Rest
import ru.gs.geotasks.tables.GaugeData
import ru.gs.geotasks.tables.JMonitoringMode
import ru.gs.geotasks.tables.JPlace
import ru.gs.geotasks.tables.LocalLocation
import ru.gs.geotasks.tables.LocationTableItem
import ru.gs.draralor.tracker.TrackerManager
import ru.gs.draralor.tracker.core.enums.UseFeature
import ru.gs.draralor.tracker.db.entity.TrackerPlace

class TrackingManager {

    fun setUpTracker() {
        TrackerManager.setActivityForNotificationClickClass(
            NavigationActivity::class.java
        )
        // The casts assume the application object implements both callback interfaces; if it does
        // not, these lines throw ClassCastException.
        TrackerManager.setTrackerManagerMockLocationCallback(MyApp.getInstance() as TrackerManager.TrackerManagerMockLocationCallback)
        TrackerManager.setTrackerManagerPermissionsCallback(MyApp.getInstance() as TrackerManager.TrackerManagerPermissionsCallback)
        TrackerManager.setDbName(MyApp.getInstance().packageName + "_tracker_db")
        TrackerManager.enableLogs(true)
        if (!MyApp.getInstance().defaultPreferences.getBoolean(
                MIGRATION_TO_VERSION_WITH_MONITORING_MODULE_WAS_DONE,
                false
            )
        ) {
            migrate()
        }
    }


    fun clearTrackingLogs() {
        // The offset is 7 * 24 * 3,600,000 = 604,800,000 ms, which still fits in an Int, so the
        // subtraction does not overflow.
        TrackerManager.deleteLogsOlderThan(System.currentTimeMillis() - (7 * 24) * 3600000) //останни 7 дней
    }

    private fun migrate() {
        // Without an account there is no sender id, so the legacy data is left untouched, but the
        // done flag below is still set and the migration never runs again.
        if (MyApp.getAccount() != null) {
            val locations = LocationTableItem.getAll()

            for (item in locations) {
                val l = Location("location")
                l.latitude = item.lat
                l.longitude = item.lon
                // Integer truncation happens before the division, so a stored 50.9 becomes 50 /
                // 3.6 ≈ 13.9, treating the legacy value as km/h and converting it to m/s for
                // Location.
                l.speed = (item.speed.toInt() / 3.6).toFloat()
                l.altitude = item.height.toDouble()
                l.bearing = (item.hdop * 5).toFloat()
                // Location.time is in milliseconds, so navTime is treated as seconds here.
                l.time = item.navTime * 1000
                // The satellites extra is attached only when a count was recorded, so rows with
                // zero satellites carry no extras.
                if (item.gpsCount != 0) {
                    val b = Bundle()
                    b.putInt("satellites", item.gpsCount)
                    l.extras = b
                }
                TrackerManager.saveLocation(l, currentSenderId)
            }
            //after saving to storage delete table
            LocationTableItem.deleteAll(LocationTableItem::class.java)
            LocalLocation.deleteAll(LocalLocation::class.java)
            GaugeData.deleteAll(GaugeData::class.java)
            setUpMonitoringForDefaultMode()
        }
        // apply writes asynchronously; the in-memory value is visible at once, so a second
        // setUpTracker in the same process will skip migration.
        MyApp.getInstance().defaultPreferences.edit()
            .putBoolean(MIGRATION_TO_VERSION_WITH_MONITORING_MODULE_WAS_DONE, true).apply()
    }

    fun setUpMonitoringForDefaultMode() {
        var oldTrackingMode = MyApp.getInstance().defaultPreferences.getString(
            "KEY_SELECTED_TRACKING_MODE",
            ""
        ).orEmpty()
        if (oldTrackingMode.isEmpty()) {
            oldTrackingMode = MyApp.getInstance().defaultPreferences.getString(
                "KEY_SELECTED_TRACKING_SENDER_ID",
                ""
            ).orEmpty()
            if (oldTrackingMode.isEmpty()) {
                oldTrackingMode = "balanced"
            } else {
                // A value such as "x:balanced" gives "balanced"; with no colon, substringAfter
                // returns the whole string.
                oldTrackingMode = oldTrackingMode.substringAfter(":")
            }
        }
            if (MyApp.getInstance().defaultPreferences.contains("KEY_SELECTED_TRACKING_MODE")) {
                MyApp.getInstance().defaultPreferences.edit().remove("KEY_SELECTED_TRACKING_MODE")
                    .apply()
            }
            if (MyApp.getInstance().defaultPreferences.contains("KEY_SELECTED_TRACKING_SENDER_ID")) {
                MyApp.getInstance().defaultPreferences.edit()
                    .remove("KEY_SELECTED_TRACKING_SENDER_ID").apply()
            }
            // Any legacy choice other than "balanced" shows a notice, because the legacy choice is
            // not carried over and a default mode is applied below.
            if (oldTrackingMode != "balanced") {
                // Posting to the main looper lets Toast run even when this method is called from a
                // thread without a Looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        MyApp.getInstance().baseContext,
                        MyApp.getInstance().getString(R.string.selected_monitoring_mode_could_be_changed),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
            // collected into a list so the modes can be searched more than once
            val monitoringModes = SugarRecord.findAll(JMonitoringMode::class.java).asSequence().toList()
            // If several modes are flagged default, the first one returned by findAll wins.
            val defaultMode = monitoringModes.firstOrNull { it.isDefault }
            if (defaultMode != null) {
                setCurrentMode(defaultMode.id)
                TrackerManager.saveLogForSender("Выбран дефолтный режим с id = ${defaultMode.id} title: ${defaultMode.title}")
                defaultMode.setMonitoringMode(currentSenderId)
            } else {
                Crashlytics.logException(Exception("There is no default monitoring mode!"))
                TrackerManager.saveLogForSender("Нет ни одного дефолтного режима!")
                // When no mode is default, the one with the lowest hardLevel is used, and on a tie
                // minByOrNull keeps the first.
                val easiestMode = monitoringModes.minByOrNull { mode ->
                    mode.hardLevel
                }
                if (easiestMode != null) {
                    setCurrentMode(easiestMode.id)
                    TrackerManager.saveLogForSender("Выбран самый легкий режим с id = ${easiestMode.id} title: ${easiestMode.title}")
                    easiestMode.setMonitoringMode(currentSenderId)
                } else {
                    Crashlytics.logException(Exception("No monitoring modes found"))
                    TrackerManager.saveLogForSender("Нет ни одного режима мониторинга!")
                }
            }
            // The REST call runs off the calling thread because Android rejects network access on
            // the main thread.
            Thread {
                try {
                    val placesList = Rest.issues.getPlaces()
                    // Local places are deleted only after the fetch succeeds, so a failed request
                    // leaves the previous list in place.
                    JPlace.deleteAll(JPlace::class.java)
                    JPlace.saveList(placesList)
                    val trackerPlaces = placesList.map {
                        TrackerPlace(
                            "${it.id}",
                            it.geom.lat,
                            it.geom.lng,
                            it.radius,
                            UseFeature.UNKNOWN,
                            currentSenderId
                        )
                    }
                    // Places go to the tracker only once base settings exist for this sender;
                    // otherwise they are kept only in the JPlace table.
                    if(TrackerManager.areBaseSettingsSet(currentSenderId)){
                        TrackerManager.saveLog("places saved after migration")
                        TrackerManager.setPlaces(trackerPlaces, currentSenderId)
                    }
                } catch (e: Exception) {
                    TrackerManager.saveLog("Error during places saving after migration")
                    e.printStackTrace()
                }
            }.start()
    }

    fun setCurrentMode(modeId: Long) {
        // commit writes synchronously, so the id is on disk before the mode is applied.
        MyApp.getInstance().defaultPreferences.edit().putLong("KEY_SELECTED_TRACKING_MODE_ID", modeId).commit()
    }

    fun getCurrentMode(): Long {
        // Returns -1 when no mode id has ever been stored.
        return MyApp.getInstance().defaultPreferences.getLong("KEY_SELECTED_TRACKING_MODE_ID", -1)
    }



    val currentSenderId: String
        get() = "${MyApp.getAccount().id}"

    fun startTracker() {
        if (!TrackerManager.areBaseSettingsSet(currentSenderId)) {
            setUpMonitoringForDefaultMode()
        }
        TrackerManager.startTracker(currentSenderId)
    }

    fun startTrackerFirstTime(): Boolean {
        if (!TrackerManager.areBaseSettingsSet(currentSenderId)) {
            setUpMonitoringForDefaultMode()
        }
        // Returns the library's result unchanged.
        return TrackerManager.startTrackerFirstTime(currentSenderId)
    }

    /**
     * Preference key for the migration flag; it is read at call time, so declaring it after the
     * methods that use it is fine.
     */
    private val MIGRATION_TO_VERSION_WITH_MONITORING_MODULE_WAS_DONE = "MIGRATION_TO_VERSION_WITH_MONITORING_MODULE_WAS_DONE"
}
