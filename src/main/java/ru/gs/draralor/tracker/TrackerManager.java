/*
 * Exposes a static entry point between a host app and a background location-tracking service. It
 * stores per-sender tracking settings in the database, starts, binds and stops the service, saves
 * points and logs, and sends broadcast events so a running service reloads changed values. Every
 * method shares three things: the context set by init, the current sender id kept in PrefsManager,
 * and one lazily created service connection. Call init first, then setBaseSettings for a sender,
 * and only then any start method or setter, because those throw IllegalStateException when the
 * sender's SenderSettings row is missing. Each reader resolves a value in three tiers: the
 * sender's own collection settings, then the shared CommonSettings, then a fixed default.
 */
package ru.gs.draralor.tracker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import ru.gs.draralor.tracker.core.DefaultSettings;
import ru.gs.draralor.tracker.core.LocationSender;
import ru.gs.draralor.tracker.core.PrefsManager;
import ru.gs.draralor.tracker.core.TrackerBindingInterActor;
import ru.gs.draralor.tracker.core.TrackerService;
import ru.gs.draralor.tracker.core.enums.FusedPriority;
import ru.gs.draralor.tracker.core.enums.LmProviderType;
import ru.gs.draralor.tracker.core.enums.LocationsProviderType;
import ru.gs.draralor.tracker.core.receivers.BroadcastsManager;
import ru.gs.draralor.tracker.db.DbDataTransformer;
import ru.gs.draralor.tracker.db.DbManager;
import ru.gs.draralor.tracker.db.entity.CommonSettings;
import ru.gs.draralor.tracker.db.entity.SenderSettings;
import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLog;
import ru.gs.draralor.tracker.db.entity.TrackerPlace;
import ru.gs.draralor.tracker.db.entity.helperClasses.LocationCollectionSettings;

/**
 * Connects the service and the client application.
 *
 * First step - init
 * Second step - setBaseSettings
 *
 * All methods operating about ids and / or providers controlling data for the ID active at the moment (installed by startPointsSending, startTracker, setCurrentSender ...).
 *
 */
public class TrackerManager {

    /**
     * Nothing in this class invokes this listener. It is only stored by the static setter and
     * returned by getTrackerManagerPermissionsCallback for code that detects missing permissions.
     */
    public interface TrackerManagerPermissionsCallback {
        /*
        Fired when the Tracker service stopped because of missing permissions.
        Contains array of not granted permissions.
         */
        void onTrackerStoppedBecauseOfMissingPermission(String[] permissions);
    }

    /**
     * Replaces any earlier listener, and passing null clears it. The value lives in a static
     * field, so it stays held for the life of the process and is shared by every caller.
     */
    public static void setTrackerManagerPermissionsCallback(TrackerManagerPermissionsCallback trackerManagerPermissionsCallback) {
        TrackerManager.trackerManagerPermissionsCallback = trackerManagerPermissionsCallback;
    }

    private static TrackerManagerPermissionsCallback trackerManagerPermissionsCallback;

    /**
     * isAllowedToUseTrackerService(Location) asks isAllowedToUseTrackerService(boolean) once per
     * point. When the answer is false, the tracker is stopped first, then
     * onTrackerStoppedBecauseOfMockLocation is called, and then a user notification is posted.
     */
    public interface TrackerManagerMockLocationCallback {
        /*
        Fired when a point is received from a tracker.
        Must return true, if the application allows continuing working with the tracker and false, if required to shutdown it.
        For example: if mock locations are enabled - whether to stop the tracker or to use a different algorithm to check and continue working.
        */
        boolean isAllowedToUseTrackerService(boolean arePresentMockLocations);

        /*
        Fired when the Tracker service stops because of receiving fake location, i.e. when isAllowedToUseTrackerService returned false.
        */
        void onTrackerStoppedBecauseOfMockLocation();
    }

    /**
     * When this is null, no mock check runs at all and every point passed to saveLocation is
     * accepted.
     */
    private static TrackerManagerMockLocationCallback trackerManagerMockLocationCallback = null;

    /**
     * Replaces any earlier listener; null turns the mock check off for every following point.
     */
    public static void setTrackerManagerMockLocationCallback(TrackerManagerMockLocationCallback trackerManagerMockLocationCallback) {
        TrackerManager.trackerManagerMockLocationCallback = trackerManagerMockLocationCallback;
    }

    /**
     * sendLocationChangedEvent calls this before it sends the point-saved broadcast.
     */
    public interface TrackerManagerLocationChangedCallback {
        /*
        Fired each time when you receive a new point.
        */
        void onLocationChanged(Location location);

    }

    /**
     * Read through getTrackerManagerLocationChangedCallback. While it is null,
     * sendLocationChangedEvent only sends the broadcast.
     */
    private static TrackerManagerLocationChangedCallback trackerManagerLocationChangedCallback = null;

    /**
     * Process-wide context stored by init. isServiceRunning and isNetworkStateOnline throw
     * IllegalStateException while it is null; the other methods that use it dereference it
     * directly, so init must come first.
     */
    private static android.content.Context sContext;

    /**
     * Tap target for notifications. While it is null, sendNotification builds a notification with
     * no tap action.
     */
    private static Class activityForNotificationClickClass;

    /**
     * Created once by getServiceConnection and never reset. This means unbindService in
     * stopTracker receives the same object that bindService received, as Android requires for
     * unbinding.
     */
    private static TrackerServiceConnection serviceConnection;

    /**
     * Handle to the bound service. It is set in onServiceConnected, reset to null on disconnect or
     * a dead binding, and stays null until the first bind completes.
     */
    private static TrackerBindingInterActor trackerBindingInterActor;

    /**
     * Must always be called prior to the use of other methods.
     * @param context - application context
     */
    public static void init(Context context) {
        // Stores the reference as given. Passing the application context avoids keeping an
        // Activity alive in a static field for the whole process lifetime.
        sContext = context;
    }

    /**
     * Start periodically sending user path to the server, without turning on the tracking and accepting path points.
     *
     * @param senderId - id of active sender.
     */
    public static void startPointsSending(String senderId) {
        // setCurrentSender throws IllegalStateException when setBaseSettings was never called for
        // this id, so sending does not start in that case.
        setCurrentSender(senderId);
        LocationSender.startSender();
    }

    /**
     * Differs from startPointsSending only in handing loadFinishListener to
     * LocationSender.startSenderWithCallBack. The same base-settings check runs first.
     */
    public static void startPointsSendingWithCallback(LocationSender.LoadFinishListener loadFinishListener, String senderId) {
        setCurrentSender(senderId);
        LocationSender.startSenderWithCallBack(loadFinishListener);
    }

    /**
     * Start accepting and recording path points.
     * It can be called repeatedly: the service is started only if it is not running.
     * @param senderId - id of active sender.
     */
    public static void startTracker(String senderId) {
        // Switches the current sender even when the service is already running. No settings
        // broadcasts are sent; setSenderIdAndNotify is the variant that announces a sender change
        // to the service.
        setCurrentSender(senderId);
        // The in-work flag is set before the running check, so it is true after every successful
        // call, including repeated ones.
        PrefsManager.setTrackerInWork(true);
        // Prevents a second start and bind. A repeated call while the service runs only changes
        // the sender id and the flag.
        if (!isServiceRunning()) {
            // Starting the service as well as binding it keeps it alive after unbinding, until
            // stopTracker calls stopService.
            getContext().startService(new Intent(getContext(), TrackerService.class));
            // The binding delivers the service interactor asynchronously through
            // TrackerServiceConnection, so trackerBindingInterActor is still null right after this
            // call returns.
            getContext().bindService(new Intent(getContext(), TrackerService.class), getServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Lazily creates the single connection instance that stopTracker later needs for
     * unbindService.
     */
    private static ServiceConnection getServiceConnection() {
        if (serviceConnection == null) {
            serviceConnection = new TrackerServiceConnection();
        }
        return serviceConnection;
    }

    /**
     * Starts the tracker only if this is the first launch and returns true in this case.
     * Otherwise tracking is not started and false is returned; call startTracker() then.
     * @param senderId - id of active sender.
     */
    public static boolean startTrackerFirstTime(String senderId) {
        // The sender is switched before the first-launch test, so it becomes current even when
        // false is returned.
        setCurrentSender(senderId);
        // Tests only whether the tracker_in_work key is present, not its value. Once any value,
        // even false, is stored under it, later calls return false. clearAllPrefs removes the key,
        // so the next call counts as a first launch again.
        if (!PrefsManager.getDefaultPreferences().contains("tracker_in_work")) {
            PrefsManager.setTrackerInWork(true);
            // Unlike startTracker, this path does not consult isServiceRunning before starting and
            // binding.
            getContext().startService(new Intent(getContext(), TrackerService.class));
            getContext().bindService(new Intent(getContext(), TrackerService.class), getServiceConnection(), Context.BIND_AUTO_CREATE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stop sending location path points and tracker.
     */
    public static void stopTracker() {
        // The flag is cleared even when the service is not running, so a later
        // startTrackerFirstTime still sees the key as present.
        PrefsManager.setTrackerInWork(false);
        // When the service is not running, neither unbind nor stopService is called.
        if (isServiceRunning()) {
            // serviceConnection stays null if nothing in this process has bound yet. In that case
            // only stopService runs.
            if (serviceConnection != null) {
                getContext().unbindService(serviceConnection);
            }
            // Once the service is unbound and stopped, and no other client holds a binding,
            // Android destroys it.
            getContext().stopService(new Intent(getContext(), TrackerService.class));
        }
    }

    /**
     * Saves location in DB, like user point. It is necessary for the correct calculation of objects, motion and idle time.
     * @param location - user location
     * @param senderId - id of active sender.
     */
    public static void saveLocation(Location location, String senderId) {
        // A rejected point writes nothing. The check itself may already have stopped the tracker
        // and posted a notification.
        if (isAllowedToUseTrackerService(location)) {
            // Global table: doesUnsentDataExist reports pending data as long as any row remains
            // here.
            DbManager.getDbInstance()
                    .globalLocationDao()
                    .save(new TrackerGlobalLocation(location, senderId));

            // Local table: getLocalLocation queries it by time and clearLocalData empties it.
            DbManager.getDbInstance()
                    .localLocationDao()
                    .save(new TrackerLocalLocation(location, senderId));

            // Gauge row built from the same location and sender, together with metadata that
            // DbDataTransformer reads from the context.
            DbManager.getDbInstance()
                    .gaugeDataDao()
                    .save(DbDataTransformer.createGaugeWithPointMetadata(getContext(), location, senderId));

            // The broadcast goes out only after all three rows have been saved.
            BroadcastsManager.sendPointJustSaved();
        }
    }

    /**
     * Logs user out of the system. Used to save gauge info for reports. Does not affect the tracker.
     * @param senderId - id of active sender.
     */
    public static void saveUserLogOut(String senderId) {
        // Writes only a gauge row with user state false. The tracker, the service and the current
        // sender are left untouched.
        DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithUserState(false, senderId));
    }

    /**
     * Counts only the global table. Rows in the local or gauge tables never make this return true.
     */
    public static boolean doesUnsentDataExist() {
        long globalPointsCount = DbManager.getDbInstance()
                .globalLocationDao()
                .count();
        if (globalPointsCount != 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes all points from local db.
     */
    public static void clearLocalData() {
        // Global rows and gauge rows stay, so data still waiting to be sent is not affected.
        DbManager
                .getDbInstance()
                .localLocationDao()
                .deleteAll();
    }

    /**
     * Removes all preferences saved in shared prefs.
     */
    public static void clearAllPrefs() {
        // commit writes synchronously, so the preferences are empty when this returns. It also
        // removes the tracker_in_work key that startTrackerFirstTime tests.
        PrefsManager.getDefaultPreferences().edit().clear().commit();
    }

    /**
     * Used by the getters that take no sender id, so they throw instead of reading settings for a
     * null id.
     */
    private static void checkIsCurrentSenderIdSet() {
        if (PrefsManager.getCurrentSenderId() == null) {
            throw new IllegalStateException("Current senderId not found");
        }
    }

    /**
     * Enforces the init-then-setBaseSettings order. Only the existence of a row is checked, not
     * the values of its fields.
     */
    private static void checkAreBaseSettingsSet(String senderId) {
        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings == null) {
            throw new IllegalStateException("Sender settings for " + senderId + " (host, port, glonassId) not found");
        }
    }

    /**
     * @param senderId - id of active sender.
     * @return True if the basic settings are set.
     */
    public static boolean areBaseSettingsSet(String senderId) {
        // Non-throwing counterpart of checkAreBaseSettingsSet, for callers that want to decide
        // whether setBaseSettings is still needed.
        SenderSettings senderSettings = getSettings(senderId);

        return senderSettings != null;
    }

    /**
     * Mandatory settings for the use of tracker.
     * These settings will not change when the change of sender.
     * @param senderId - id of tracker
     * @param glonassId - id of user
     * @param daemonUrl - tracker address (for example: http://tracker.example)
     * @param daemonPort - port number (for example 49154)
     */
    public static void setBaseSettings(String senderId, long glonassId, String daemonUrl, int daemonPort) {
        // The log entry is filed under the current sender id, which can differ from senderId or be
        // null during first setup.
        saveLogForSender("baseSetting: glonassId = " + String.valueOf(glonassId));
        SenderSettings senderSettings = getSettings(senderId);

        // Updating in place keeps any collection settings already stored for this sender; only the
        // three connection fields change.
        if (senderSettings == null) {
            senderSettings = new SenderSettings(senderId, glonassId, daemonUrl, daemonPort);
        } else {
            senderSettings.glonassId = glonassId;
            senderSettings.daemonHost = daemonUrl;
            senderSettings.daemonPort = daemonPort;
        }

        // The same save call serves both insert and update.
        saveSettings(senderSettings);
    }

    /**
     * Validation comes first, so a sender without base settings never becomes current.
     */
    private static void setCurrentSender(String senderId) {
        checkAreBaseSettingsSet(senderId);
        PrefsManager.setCurrentSenderId(senderId);
    }

    /**
     * Throws IllegalStateException while no sender has been made current.
     */
    public static String getCurrentSenderIdWithCheck() {
        checkIsCurrentSenderIdSet();
        return PrefsManager.getCurrentSenderId();
    }

    /**
     * May return null before the first start or switch. The setters below check for null before
     * calling equals.
     */
    public static String getCurrentSenderId() {
        return PrefsManager.getCurrentSenderId();
    }

    /* Settings */

    private static CommonSettings getCommonSettings() {
        // Shared fallback row for every reader. This class reads it but never writes it.
        return DbManager.getDbInstance().commonSettingsDao().get();
    }

    /**
     * Returns null when setBaseSettings was never called for the id. Every reader and check in
     * this class branches on that null.
     */
    private static SenderSettings getSettings(String senderId) {
        return DbManager.getDbInstance().senderSettingsDao().get(senderId);
    }

    private static void saveSettings(SenderSettings senderSettings) {
        DbManager.getDbInstance().senderSettingsDao().save(senderSettings);
    }

    /**
     * Sets the update intervals used for fast movement (FastTime / FastDistance) and for walking (WalkingTime / WalkingDistance).
     * @param senderId - id of active sender.
     * @param activityFastTime - (sec)
     * @param activityFastDistance - (meter)
     * @param activityWalkingTime - (sec)
     * @param activityWalkingDistance - (meter)
     */
    public static void setActivityProperties(String senderId, int activityFastTime, int activityFastDistance,
                                             int activityWalkingTime, int activityWalkingDistance) {
        // Throws before any change when base settings are missing, so getSettings below cannot
        // return null.
        checkAreBaseSettingsSet(senderId);

        SenderSettings settings = getSettings(senderId);

        // A sender created by setBaseSettings may have no collection settings yet. A blank object
        // is created so the setters below have a target; when an object already exists, its other
        // values are kept.
        LocationCollectionSettings collectionSettings = settings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        // Old values are read before the chained setters overwrite them. An unset field is logged
        // as the raw stored value, not the fallback that the getters would return.
        saveLogForSender("setActivityProperties:  new FastTime = "  + String.valueOf(activityFastTime) + ", old FastTime = " + String.valueOf(collectionSettings.getFastActTimeInt())
                + ", new FastDistance = "  + String.valueOf(activityFastDistance) + ", old FastDistance = " + String.valueOf(collectionSettings.getFastActDistanceInt())
                + ", new WalkingTime = "  + String.valueOf(activityWalkingTime) + ", old WalkingTime = " + String.valueOf(collectionSettings.getWalkingActTimeInt())
                + ", new WalkingDistance = "  + String.valueOf(activityWalkingDistance) + ", old WalkingDistance = " + String.valueOf(collectionSettings.getWalkingActDistanceInt())
        );

        // Each setter returns the same object, so this one chain updates all four fields.
        collectionSettings
                .setFastActTimeInt(activityFastTime)
                .setFastActDistanceInt(activityFastDistance)
                .setWalkingActTimeInt(activityWalkingTime)
                .setWalkingActDistanceInt(activityWalkingDistance);

        // The modified object has to be set back and saved; only saveSettings persists it.
        settings.setCollectionSettings(collectionSettings);

        saveSettings(settings);

        // Broadcast only when senderId is the current sender, because the running service works
        // with that sender. Other senders' values take effect when setSenderIdAndNotify makes them
        // current.
        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendUpdateActivitySettingsEvent();
        }
    }

    /**
     * Used if ActivityRecognition is turned off.
     * Sets the update interval in seconds and meters to get points from the provider.
     * @param senderId - id of active sender.
     * @param timeInterval - interval in seconds.
     * @param distanceInterval - in meters
     */
    public static void setActivityProperties(String senderId, int timeInterval, int distanceInterval) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings settings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = settings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        saveLogForSender("setActivityProperties: new timeInterval = "  + String.valueOf(timeInterval) + ", old timeInterval = " + String.valueOf(collectionSettings.getTimeIntWithoutAr())
                        + ", new distanceInterval = "  + String.valueOf(distanceInterval) + ", old distanceInterval = " + String.valueOf(collectionSettings.getDistanceIntWithoutAr())
        );

        // Changes only the pair used without activity recognition. The fast and walking values of
        // the four-argument overload are left as they were.
        collectionSettings
                .setTimeIntWithoutAr(timeInterval)
                .setDistanceIntWithoutAr(distanceInterval);

        settings.setCollectionSettings(collectionSettings);

        saveSettings(settings);

        // Shares the activity-settings event with the four-argument overload, so the service
        // re-reads both groups on either call.
        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendUpdateActivitySettingsEvent();
        }
    }

    /**
     * Sets the sending interval of the recorded paths.
     * Default - 60 sec.
     * @param senderId - id of active sender.
     * @param interval - sec
     */
    public static void setLocationSendingInterval(String senderId, int interval) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        saveLogForSender("setLocationSendingInterval:  new timerSendingFrequency = "  + String.valueOf(interval) + ", old timerSendingFrequency = " + String.valueOf(collectionSettings.getLocationSendingInterval()));

        // Storing 0 reads back through getLocationSendingInterval as the common value or 60,
        // because 0 is treated as unset.
        collectionSettings.setLocationSendingInterval(interval);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            // Uses the sending-interval event, not the activity event, so only that setting needs
            // reloading.
            BroadcastsManager.sendSendingIntervalUpdateEvent();
        }
    }


    /**
     * Sets the time after which the object switches to StillMode.
     * @param senderId - id of active sender.
     * @param interval - seconds
     */
    public static void setStillToSleepThreshold(String senderId, int interval) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        // Unlike most setters here, this one writes no log entry. A stored 0 reads back through
        // the fallback chain as the common value or 60.
        collectionSettings.setStillToSleepThreshold(interval);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            // Event specific to this threshold. setSenderIdAndNotify does not send it.
            BroadcastsManager.sendStillToSleepThresholdUpdateEvent();
        }
    }

    /**
     * Sets the time after which the object switches to SleepMode.
     * @param senderId - id of active sender.
     * @param interval - seconds
     */
    public static void setInPlaceAreaToSleepThreshold(String senderId, int interval) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        // A stored 0 reads back through getInPlaceAreaToSleepThreshold as the common value or 300.
        // No log entry is written.
        collectionSettings.setInPlaceAreaForSleepThreshold(interval);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendInPlaceAreaToSleepThresholdUpdateEvent();
        }
    }

    /**
     * Sets the maximum place radius used to determine whether a user is within one of the TrackerPlaces for sleep mode.
     * This radius is used when the SleepMode is turned on and the geofence is created.
     * @param senderId - id of active sender.
     * @param radius - in meters.
     */
    public static void setMaxPlaceRadiusForGeoFence(String senderId, int radius) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        // A stored 0 reads back through getMaxPlaceRadiusForGeoFence as the common value or 500.
        collectionSettings.setMaxPlaceRadiusForGeoFence(radius);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendMaxPlaceRadiusUpdateEvent();
        }
    }

    /**
     * Set the threshold for accuracy check location. If the accuracy are worse than the specified parameters, this point is not accepted.
     * Default value is 50 m.
     * @param senderId - id of active sender.
     * @param accuracyInMeters - meters.
     */
    public static void setMaxAccuracyError(String senderId, int accuracyInMeters) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        saveLogForSender("setMaxAccuracyError:  new accuracyInMeters = "  + String.valueOf(accuracyInMeters) + ", old accuracyInMeters = " + String.valueOf(collectionSettings.getMaxAccuracyError()));

        // A stored 0 reads back through getMaxAccuracyError as the common value or 50.
        collectionSettings.setMaxAccuracyError(accuracyInMeters);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendMaxAccuracyErrorUpdateEvent();
        }
    }

    /**
     * Sets a list of points that are considered points of interest (eg, loading places).
     * @param places - list of points.
     * @param senderId - id of active sender.
     */
    public static void setPlaces(List<TrackerPlace> places, String senderId) {
        // Replaces rather than merges: all of this sender's places are deleted first, so an empty
        // list leaves none. Base settings are not checked here, unlike the other setters.
        DbManager.getDbInstance().placeDao().deleteAll(senderId);

        // The list is saved as given, after the delete, so the two calls must stay in this order.
        DbManager.getDbInstance().placeDao().saveList(places);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendUpdatePlacesEvent();
        }
    }

    /**
     * Manages the use of activity recognition.
     * @param senderId - id of active sender.
     * @param use -
     */
    public static void setUseActivityRecognition(String senderId, boolean use) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        // The old value is concatenated directly and prints null when it was never set.
        saveLogForSender("setUseActivityRecognition:  new = "  + String.valueOf(use) + ", old = " + collectionSettings.getUseActivityRecognition());

        collectionSettings.setUseActivityRecognition(use);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendArUsingUpdateEvent();
        }
    }

    /**
     * Defines whether to use a mechanism geoFence and its size (meter).
     * GeoFence used at the transition SleepMode (when the user is in place).
     * If geoFence don't used - will used ActivityRecognition in a standard way.
     * @param senderId - id of active sender.
     * @param use -
     * @param radius - meters; kept unchanged if not positive
     */
    public static void setUseGeoFenceForSleepMode(String senderId, boolean use, int radius) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        saveLogForSender("setUseGeoFenceForSleepMode:  new use = "  + String.valueOf(use) + ", old use = "
                + collectionSettings.getUseGeoFence() + ", new radius = "  + String.valueOf(radius) + ", old radius = " + String.valueOf(collectionSettings.getGeoFenceRadius()));

        collectionSettings.setUseGeoFence(use);

        // A radius of 0 or less keeps the stored radius, so callers can toggle the feature alone.
        // For example, setUseGeoFenceForSleepMode(id, false, 0) keeps a stored 150, and a sender
        // that never set a radius reads back 100 from getGeoFenceRadius.
        if (radius > 0) {
            collectionSettings.setGeoFenceRadius(radius);
        }

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendGeoFenceUsingUpdateEvent();
        }
    }

    /**
     * Defines whether to use places for sleep mode. Places for sleep mode are places which setting by setPlaces method.
     * For entering to SleepMode, user must be in one of the places (and stay there) - when defining state of the object.
     * It is an additional sleep condition (with setUseGeoFenceForSleepMode)
     * @param senderId - id of active sender.
     * @param use -
     */
    public static void setUsePlacesForSleepMode(String senderId, boolean use) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        saveLogForSender("setUsePlacesForSleepMode:  new use = "  + String.valueOf(use) + ", old use = " + collectionSettings.getUsePlacesForSleep());

        // Stored as given. When neither the sender nor the common settings hold a value,
        // getUsePlacesForSleepMode falls back to true.
        collectionSettings.setUsePlacesForSleep(use);

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendPlacesForSleepUsingUpdateEvent();
        }
    }

    /**
     * Sets the priority for the FusedProvider. This setting affects the power consumption when updating the coordinates.
     * @param senderId - id of active sender.
     * @param fusedPriority - HIGH_ACCURACY - max battery power consuming, BALANCED_POWER_ACCURACY, NO_POWER - the process is fully dependent on coordinates requests from other applications.
     */
    public static void setFusedProvider(String senderId, FusedPriority fusedPriority) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        saveLogForSender("setFusedProvider:  new priority = "  + (fusedPriority != null ? String.valueOf(fusedPriority.getValue()) : "null") + ", old priority = " + collectionSettings.getFusedPriority());

        // Fused becomes the provider type unconditionally. A null priority only keeps the
        // previously stored one, which getFusedPriority then resolves through its fallback chain.
        collectionSettings.setUpdatesProvider(LocationsProviderType.FUSED_LOCATION_PROVIDER_API);

        if (fusedPriority != null) {
            collectionSettings.setFusedPriority(fusedPriority);
        }

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            // Same provider event as setLocationManagerProvider, so the service re-reads the
            // provider type together with its detail on either call.
            BroadcastsManager.sendProviderUpdateEvent();
        }
    }

    /**
     * Sets the location provider supplied with the Android system.
     * @param senderId - id of active sender.
     * @param lmProviderType LMP_PASSIVE_PROVIDER, LMP_GPS_PROVIDER - more power consumption.
     */
    public static void setLocationManagerProvider(String senderId, LmProviderType lmProviderType) {
        checkAreBaseSettingsSet(senderId);

        SenderSettings senderSettings = getSettings(senderId);

        LocationCollectionSettings collectionSettings = senderSettings.getCollectionSettings();
        if (collectionSettings == null) {
            collectionSettings = new LocationCollectionSettings();
        }

        // The provider type switches to LocationManager even when lmProviderType is null. The
        // fused priority stays stored but is no longer the selected provider.
        collectionSettings.setUpdatesProvider(LocationsProviderType.LOCATION_MANAGER);

        saveLogForSender("setLocationManagerProvider: new = " + (lmProviderType != null ? lmProviderType.getValue() : null) + " old = " + collectionSettings.getLmProvider());

        // Null keeps the earlier LocationManager provider. getLmProvider then resolves it through
        // its fallback chain.
        if (lmProviderType != null) {
            collectionSettings.setLmProvider(lmProviderType);
        }

        senderSettings.setCollectionSettings(collectionSettings);

        saveSettings(senderSettings);

        if (getCurrentSenderId() != null && senderId.equals(getCurrentSenderId())) {
            BroadcastsManager.sendProviderUpdateEvent();
        }
    }

    /**
     * The method allows you to apply all the described earlier settings for another sender / device.
     * It is necessary to ensure that these senders (devices) already have their data set using setBaseSettings.
     *
     * In some implementations of the application should be provided for a change of the device / sender to the current user.
     * In this case there is a need to use this method. If it is foreseen the use of the same version of the application for different devices (without specifying preferences in advance), it is necessary to call this method every time the application starts.
     * If the program assumes that the transmitter / device is already set by the preferences - it is enough to call 1 time when changed device.
     * @param senderId - id of the sender to switch to.
     */
    public static void setSenderIdAndNotify(String senderId) {
        // Does nothing when senderId is already current, so calling this at every app start costs
        // only a preference read. A different id is validated first and throws when base settings
        // are missing.
        if (getCurrentSenderId() == null || !getCurrentSenderId().equals(senderId)) {

            setCurrentSender(senderId);

            // Seven events, one per settings group, make a running service reload those values for
            // the new sender.
            BroadcastsManager.sendProviderUpdateEvent();
            BroadcastsManager.sendArUsingUpdateEvent();
            BroadcastsManager.sendGeoFenceUsingUpdateEvent();
            BroadcastsManager.sendUpdateActivitySettingsEvent();
            BroadcastsManager.sendSendingIntervalUpdateEvent();
            BroadcastsManager.sendUpdatePlacesEvent();
            BroadcastsManager.sendMaxPlaceRadiusUpdateEvent();
        }
    }

    /**
     * Sets the class of activities that will start when you click on the tracker notification.
     * @param activityForNotificationClickClass - activity class
     */
    public static void setActivityForNotificationClickClass(Class activityForNotificationClickClass) {
        // Stored statically and used as the tap target of every later sendNotification.
        TrackerManager.activityForNotificationClickClass = activityForNotificationClickClass;
    }

    /**
     * return current location updates provider
     *     LOCATION_MANAGER
     *     FUSED_LOCATION_PROVIDER_API
     */
    public static LocationsProviderType getLocationUpdatesProvider() {
        // Throws IllegalStateException when no sender is current, instead of reading settings for
        // a null id.
        return getLocationUpdatesProvider(getCurrentSenderIdWithCheck());
    }

    /**
     * return current location updates provider
     *     LOCATION_MANAGER
     *     FUSED_LOCATION_PROVIDER_API
     */
    public static LocationsProviderType getLocationUpdatesProvider(String senderId) {
        // Resolution order is the sender's collection settings, then CommonSettings, then
        // DefaultSettings.DEFAULT_PROVIDER, and a null at any level falls through. For example, a
        // sender with no stored provider and no common value gets the default.
        LocationsProviderType provider = null;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                provider = currentCollectionSettings.getUpdatesProvider();
            }
        }

        if (provider == null) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getUpdatesProvider() != null) {
                provider = commonSettings.getCollectionSettings().getUpdatesProvider();
            }
        }

        if (provider == null) {
            provider = DefaultSettings.DEFAULT_PROVIDER;
        }

        return provider;
    }

    /**
     * return current Location manager provider
     */
    public static LmProviderType getLmProvider() {
        return getLmProvider(getCurrentSenderIdWithCheck());
    }

    /**
     * return current Location manager provider
     */
    public static LmProviderType getLmProvider(String senderId) {
        // Same three-tier lookup, ending at DefaultSettings.LOCATION_MANAGER_UPDATES_PROVIDER. The
        // value is returned even while fused is the selected provider type.
        LmProviderType provider = null;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                provider = currentCollectionSettings.getLmProvider();
            }
        }

        if (provider == null) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getLmProvider() != null) {
                provider = commonSettings.getCollectionSettings().getLmProvider();
            }
        }

        if (provider == null) {
            provider = DefaultSettings.LOCATION_MANAGER_UPDATES_PROVIDER;
        }

        return provider;
    }

    /**
     * return current Fused provider priority
     */
    public static FusedPriority getFusedPriority() {
        return getFusedPriority(getCurrentSenderIdWithCheck());
    }

    /**
     * return current Fused provider priority
     */
    public static FusedPriority getFusedPriority(String senderId) {
        // Same three-tier lookup, ending at DefaultSettings.FUSED_LOCATION_UPDATES_PRIORITY.
        FusedPriority fusedPriority = null;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                fusedPriority = currentCollectionSettings.getFusedPriority();
            }
        }

        if (fusedPriority == null) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getFusedPriority() != null) {
                fusedPriority = commonSettings.getCollectionSettings().getFusedPriority();
            }
        }

        if (fusedPriority == null) {
            fusedPriority = DefaultSettings.FUSED_LOCATION_UPDATES_PRIORITY;
        }

        return fusedPriority;
    }

    public static boolean getUseActivityRecognition() {
        return getUseActivityRecognition(getCurrentSenderIdWithCheck());
    }

    public static boolean getUseActivityRecognition(String senderId) {
        // A Boolean rather than a boolean, so null can mean unset. An explicit false stored for
        // the sender stops the fallback, and only a missing value at both levels yields the
        // default true.
        Boolean useActivityRecognition = null;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                useActivityRecognition = currentCollectionSettings.getUseActivityRecognition();
            }
        }

        if (useActivityRecognition == null) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getUseActivityRecognition() != null) {
                useActivityRecognition = commonSettings.getCollectionSettings().getUseActivityRecognition();
            }
        }

        if (useActivityRecognition == null) {
            useActivityRecognition = true;
        }

        return useActivityRecognition;
    }

    public static boolean getUseGeoFenceForSleepMode() {
        return getUseGeoFenceForSleepMode(getCurrentSenderIdWithCheck());
    }

    public static boolean getUseGeoFenceForSleepMode(String senderId) {
        // Same Boolean three-tier lookup as getUseActivityRecognition, with a final default of
        // true.
        Boolean useGeoFenceForSleepMode = null;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                useGeoFenceForSleepMode = currentCollectionSettings.getUseGeoFence();
            }
        }

        if (useGeoFenceForSleepMode == null) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getUseGeoFence() != null) {
                useGeoFenceForSleepMode = commonSettings.getCollectionSettings().getUseGeoFence();
            }
        }

        if (useGeoFenceForSleepMode == null) {
            useGeoFenceForSleepMode = true;
        }

        return useGeoFenceForSleepMode;
    }

    public static boolean getUsePlacesForSleepMode() {
        return getUsePlacesForSleepMode(getCurrentSenderIdWithCheck());
    }

    public static boolean getUsePlacesForSleepMode(String senderId) {
        // Same Boolean three-tier lookup, with a final default of true.
        Boolean usePlacesForSleepMode = null;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                usePlacesForSleepMode = currentCollectionSettings.getUsePlacesForSleep();
            }
        }

        if (usePlacesForSleepMode == null) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getUsePlacesForSleep() != null) {
                usePlacesForSleepMode = commonSettings.getCollectionSettings().getUsePlacesForSleep();
            }
        }

        if (usePlacesForSleepMode == null) {
            usePlacesForSleepMode = true;
        }

        return usePlacesForSleepMode;
    }

    /**
     * Returns an Integer boxed from an int, so the result is never null.
     */
    public static Integer getGeoFenceRadius() {
        return getGeoFenceRadius(getCurrentSenderIdWithCheck());
    }

    public static Integer getGeoFenceRadius(String senderId) {
        // The int fields use 0 to mean unset, so a stored 0 cannot survive: sender 0 and common 0
        // give 100. Negative values are returned exactly as stored.
        int geoFenceRadius = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                geoFenceRadius = currentCollectionSettings.getGeoFenceRadius();
            }
        }

        if (geoFenceRadius == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getGeoFenceRadius() != 0) {
                geoFenceRadius = commonSettings.getCollectionSettings().getGeoFenceRadius();
            }
        }

        if (geoFenceRadius == 0) {
            geoFenceRadius = 100;
        }

        return geoFenceRadius;
    }

    public static Integer getLocationSendingInterval() {
        return getLocationSendingInterval(getCurrentSenderIdWithCheck());
    }

    public static Integer getLocationSendingInterval(String senderId) {
        // Same zero-means-unset lookup. Sender 0 with no common row gives the 60 seconds mentioned
        // in the setter's doc.
        int locationSendingInterval = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                locationSendingInterval = currentCollectionSettings.getLocationSendingInterval();
            }
        }

        if (locationSendingInterval == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getLocationSendingInterval() != 0) {
                locationSendingInterval = commonSettings.getCollectionSettings().getLocationSendingInterval();
            }
        }

        if (locationSendingInterval == 0) {
            locationSendingInterval = 60;
        }

        return locationSendingInterval;
    }

    public static Integer getMaxAccuracyError() {
        return getMaxAccuracyError(getCurrentSenderIdWithCheck());
    }

    public static Integer getMaxAccuracyError(String senderId) {
        // Zero-means-unset lookup with a final default of 50 meters.
        int maxAccuracyError = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                maxAccuracyError = currentCollectionSettings.getMaxAccuracyError();
            }
        }

        if (maxAccuracyError == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getMaxAccuracyError() != 0) {
                maxAccuracyError = commonSettings.getCollectionSettings().getMaxAccuracyError();
            }
        }

        if (maxAccuracyError == 0) {
            maxAccuracyError = 50;
        }

        return maxAccuracyError;
    }

    public static Integer getMaxPlaceRadiusForGeoFence() {
        return getMaxPlaceRadiusForGeoFence(getCurrentSenderIdWithCheck());
    }

    public static Integer getMaxPlaceRadiusForGeoFence(String senderId) {
        // Zero-means-unset lookup with a final default of 500 meters.
        int maxPlaceRadiusForGeoFence = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                maxPlaceRadiusForGeoFence = currentCollectionSettings.getMaxPlaceRadiusForGeoFence();
            }
        }

        if (maxPlaceRadiusForGeoFence == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getMaxPlaceRadiusForGeoFence() != 0) {
                maxPlaceRadiusForGeoFence = commonSettings.getCollectionSettings().getMaxPlaceRadiusForGeoFence();
            }
        }

        if (maxPlaceRadiusForGeoFence == 0) {
            maxPlaceRadiusForGeoFence = 500;
        }

        return maxPlaceRadiusForGeoFence;
    }

    public static Integer getStillToSleepThreshold() {
        return getStillToSleepThreshold(getCurrentSenderIdWithCheck());
    }

    public static Integer getStillToSleepThreshold(String senderId) {
        // Zero-means-unset lookup with a final default of 60 seconds.
        int stillToSleepThreshold = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                stillToSleepThreshold = currentCollectionSettings.getStillToSleepThreshold();
            }
        }

        if (stillToSleepThreshold == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getStillToSleepThreshold() != 0) {
                stillToSleepThreshold = commonSettings.getCollectionSettings().getStillToSleepThreshold();
            }
        }

        if (stillToSleepThreshold == 0) {
            stillToSleepThreshold = 60;
        }

        return stillToSleepThreshold;
    }

    public static Integer getInPlaceAreaToSleepThreshold() {
        return getInPlaceAreaToSleepThreshold(getCurrentSenderIdWithCheck());
    }

    public static Integer getInPlaceAreaToSleepThreshold(String senderId) {
        // Zero-means-unset lookup with a final default of 300 seconds.
        int inPlaceAreaToSleepThreshold = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                inPlaceAreaToSleepThreshold = currentCollectionSettings.getInPlaceAreaForSleepThreshold();
            }
        }

        if (inPlaceAreaToSleepThreshold == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getInPlaceAreaForSleepThreshold() != 0) {
                inPlaceAreaToSleepThreshold = commonSettings.getCollectionSettings().getInPlaceAreaForSleepThreshold();
            }
        }

        if (inPlaceAreaToSleepThreshold == 0) {
            inPlaceAreaToSleepThreshold = 300;
        }

        return inPlaceAreaToSleepThreshold;
    }

    public static Integer getActivityFastDistance() {
        return getActivityFastDistance(getCurrentSenderIdWithCheck());
    }

    public static Integer getActivityFastDistance(String senderId) {
        // Zero-means-unset lookup with a final default of 100 meters.
        int activityFastDistance = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                activityFastDistance = currentCollectionSettings.getFastActDistanceInt();
            }
        }

        if (activityFastDistance == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getFastActDistanceInt() != 0) {
                activityFastDistance = commonSettings.getCollectionSettings().getFastActDistanceInt();
            }
        }

        if (activityFastDistance == 0) {
            activityFastDistance = 100;
        }

        return activityFastDistance;
    }

    public static Integer getActivityFastTime() {
        return getActivityFastTime(getCurrentSenderIdWithCheck());
    }

    public static Integer getActivityFastTime(String senderId) {
        // Zero-means-unset lookup with a final default of 10 seconds.
        int activityFastTime = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                activityFastTime = currentCollectionSettings.getFastActTimeInt();
            }
        }

        if (activityFastTime == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getFastActTimeInt() != 0) {
                activityFastTime = commonSettings.getCollectionSettings().getFastActTimeInt();
            }
        }

        if (activityFastTime == 0) {
            activityFastTime = 10;
        }

        return activityFastTime;
    }

    public static Integer getActivityWalkingTime() {
        return getActivityWalkingTime(getCurrentSenderIdWithCheck());
    }

    public static Integer getActivityWalkingTime(String senderId) {
        // Zero-means-unset lookup with a final default of 10 seconds.
        int activityWalkingTime = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                activityWalkingTime = currentCollectionSettings.getWalkingActTimeInt();
            }
        }

        if (activityWalkingTime == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getWalkingActTimeInt() != 0) {
                activityWalkingTime = commonSettings.getCollectionSettings().getWalkingActTimeInt();
            }
        }

        if (activityWalkingTime == 0) {
            activityWalkingTime = 10;
        }

        return activityWalkingTime;
    }

    public static Integer getActivityWalkingDistance() {
        return getActivityWalkingDistance(getCurrentSenderIdWithCheck());
    }

    public static Integer getActivityWalkingDistance(String senderId) {
        // Zero-means-unset lookup with a final default of 40 meters.
        int activityWalkingDistance = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                activityWalkingDistance = currentCollectionSettings.getWalkingActDistanceInt();
            }
        }

        if (activityWalkingDistance == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getWalkingActDistanceInt() != 0) {
                activityWalkingDistance = commonSettings.getCollectionSettings().getWalkingActDistanceInt();
            }
        }

        if (activityWalkingDistance == 0) {
            activityWalkingDistance = 40;
        }

        return activityWalkingDistance;
    }

    public static Integer getTimeWithoutAr() {
        return getTimeWithoutAr(getCurrentSenderIdWithCheck());
    }

    public static Integer getTimeWithoutAr(String senderId) {
        // Zero-means-unset lookup with a final default of 10 seconds.
        int timeIntWithoutAr = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                timeIntWithoutAr = currentCollectionSettings.getTimeIntWithoutAr();
            }
        }

        if (timeIntWithoutAr == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getTimeIntWithoutAr() != 0) {
                timeIntWithoutAr = commonSettings.getCollectionSettings().getTimeIntWithoutAr();
            }
        }

        if (timeIntWithoutAr == 0) {
            timeIntWithoutAr = 10;
        }

        return timeIntWithoutAr;
    }

    public static Integer getDistanceWithoutAr() {
        return getDistanceWithoutAr(getCurrentSenderIdWithCheck());
    }

    public static Integer getDistanceWithoutAr(String senderId) {
        // Zero-means-unset lookup with a final default of 100 meters.
        int distanceIntWithoutAr = 0;

        SenderSettings senderSettings = getSettings(senderId);

        if (senderSettings != null) {
            LocationCollectionSettings currentCollectionSettings = senderSettings.getCollectionSettings();

            if (currentCollectionSettings != null) {
                distanceIntWithoutAr = currentCollectionSettings.getDistanceIntWithoutAr();
            }
        }

        if (distanceIntWithoutAr == 0) {
            CommonSettings commonSettings = getCommonSettings();

            if (commonSettings != null && commonSettings.getCollectionSettings() != null && commonSettings.getCollectionSettings().getDistanceIntWithoutAr() != 0) {
                distanceIntWithoutAr = commonSettings.getCollectionSettings().getDistanceIntWithoutAr();
            }
        }

        if (distanceIntWithoutAr == 0) {
            distanceIntWithoutAr = 100;
        }

        return distanceIntWithoutAr;
    }

    /* All */

    /**
     * @return - class of activity.
     */
    public static Class getActivityClass() {
        // Null until setActivityForNotificationClickClass has been called.
        return activityForNotificationClickClass;
    }

    /**
     * @param senderId - id of active sender.
     * @return list of senderId places.
     */
    public static List<TrackerPlace> getTrackerPlaces(String senderId) {
        // Returns only the places stored for the given sender, as written by setPlaces.
        return DbManager.getDbInstance().placeDao().getAll(senderId);
    }

    /**
     * @return TrackerManagerMockLocationCallback
     */
    public static TrackerManagerMockLocationCallback getTrackerManagerMockLocationCallback() {
        return trackerManagerMockLocationCallback;
    }

    /**
     * @return TrackerManagerPermissionsCallback
     */
    public static TrackerManagerPermissionsCallback getTrackerManagerPermissionsCallback() {
        return trackerManagerPermissionsCallback;
    }

    /**
     * @return TrackerManagerLocationChangedCallback
     */
    public static TrackerManagerLocationChangedCallback getTrackerManagerLocationChangedCallback() {
        return trackerManagerLocationChangedCallback;
    }

    /**
     * Writes in db information about log event. The current senderId is used.
     * @param text - log event.
     */
    public static void saveLogForSender(String text) {
        // Nothing is written while PrefsManager reports logs as disabled. The sender id may be
        // null before any sender is current.
        if (PrefsManager.getEnableLogs()) {
            DbManager.getDbInstance().trackerLogDao().save(new TrackerLog(System.currentTimeMillis(), text, getCurrentSenderId()));
        }
    }

    /**
     * Writes in db information about log event. The "common" senderId is used.
     * @param text - log event.
     */
    public static void saveLog(String text) {
        if (PrefsManager.getEnableLogs()) {
            // Uses a fixed tag for entries that are not tied to a sender.
            DbManager.getDbInstance().trackerLogDao().save(new TrackerLog(System.currentTimeMillis(), text, "common"));
        }
    }

    /**
     * @param timeInMillis - all messages with creating time less specified will be deleted.
     */
    public static void deleteLogsOlderThan(Long timeInMillis) {
        // Zero or a negative value deletes nothing. The argument must not be null, because the
        // comparison unboxes it.
        if (timeInMillis > 0) {
            DbManager.getDbInstance().trackerLogDao().deleteOlderThan(timeInMillis);
        }
    }

    /**
     * Sets the name of the database.
     * @param dbName name of database.
     */
    public static void setDbName(String dbName) {
        PrefsManager.setDbName(dbName);
    }

    /**
     * Determines whether to use logging.
     * @param enable -
     */
    public static void enableLogs(boolean enable) {
        // saveLogForSender and saveLog read this flag on every call, so the change applies from
        // the next log entry.
        PrefsManager.setEnableLogs(enable);
    }

     /**
     *
     * @param dateFrom - timestamp - date from
     * @param dateTo - timestamp - date to
     * @param senderId - id of active sender.
     * @return local locations of the sender within the given time range.
     */
    public static List<TrackerLocalLocation> getLocalLocation(long dateFrom, long dateTo, String senderId) {
        // Reads only the local table, so points removed by clearLocalData are gone here even while
        // their global rows may remain.
        return DbManager.getDbInstance().localLocationDao().getLocationsByTime(dateFrom, dateTo, senderId);
    }

    /**
     * Returns null before init.
     */
    public static android.content.Context getContext() {
        return sContext;
    }

    /**
     * Scans the services the system reports as running and matches both this app's package and
     * TrackerService's class name, so a service of the same name in another app is ignored.
     */
    public static boolean isServiceRunning(){
        if (getContext() == null) {
            throw new IllegalStateException("Necessary to initialize context");
        }
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getPackageName().equals(getContext().getPackageName())) {
                if (TrackerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return True if there is a network connection.
     */
    public static boolean isNetworkStateOnline() {
        // A network that is still connecting also counts as online, so true does not guarantee
        // that traffic will flow yet.
        if (getContext() == null) {
            throw new IllegalStateException("Necessary to initialize context");
        }
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means there is no connection of any kind.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Without a mock callback, every point is accepted and no mock check runs.
     */
    public static boolean isAllowedToUseTrackerService(Location location) {
        boolean allowedToUseTrackerService = true;

        /*
        Обязательно возвращать значение, которое должно означать: можно ли считать точку
        валидной или она фейковая (в настройках телефона включён fake location)
         */
        if (getTrackerManagerMockLocationCallback() != null) {
            // On older APIs the mock flag comes from a device-wide setting; otherwise it comes
            // from the point's own flag.
            boolean isMock = isMockLocationsEnable(location);
            allowedToUseTrackerService = trackerManagerMockLocationCallback.isAllowedToUseTrackerService(isMock);
            if (!allowedToUseTrackerService) {
                // The tracker is stopped before the host is told, so the callback already sees it
                // stopped. Reached from saveLocation, this happens again for each further rejected
                // point.
                stopTracker();
                trackerManagerMockLocationCallback.onTrackerStoppedBecauseOfMockLocation();
                // The notification uses the shared fixed id, so it replaces any tracker
                // notification already shown.
                sendNotification(
                        getContext().getString(R.string.tracker_lib_monitoring_was_turned_off),
                        getContext().getString(R.string.tracker_lib_mock_location_settings)
                );
            }
        }

        return allowedToUseTrackerService;
    }

    /**
     * Shows a prompt that leads to a vendor autostart settings screen. It runs only on devices
     * whose Build.BRAND, lowercased, equals one specific brand; every other device returns at
     * once.
     */
    public static void showDialogForAutoStartSettings(final Activity activity, boolean forceShow, int alertDialogThemeResId) {
        if (Build.BRAND.toLowerCase().equals("xiaomi")) {
            // Shown once unless forceShow is true, because the shown flag persists in preferences.
            if (forceShow || !PrefsManager.isDialogForAutoStartWasShowed()) {
                // Marked as shown before checking whether the screen exists, so on a device
                // without that screen the flag is still set and no dialog appears.
                PrefsManager.setDialogForAutoStartWasShowed(true);

                final Intent intent = new Intent();
                // Explicit component of the vendor's autostart management activity. It is resolved
                // below before anything is shown.
                intent.setComponent(new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity"));

                // The dialog is offered only when some activity resolves this explicit component,
                // so startActivity in the positive button has a target.
                List<ResolveInfo> resolveInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfoList.size() > 0) {
                    AlertDialog.Builder builder;
                    // A theme resource id of 0 means none was given, so the default dialog theme
                    // is used.
                    if (alertDialogThemeResId != 0) {
                        builder = new AlertDialog.Builder(activity, alertDialogThemeResId);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder
                            .setTitle(activity.getString(R.string.tracker_lib_autostart_dialog_title))
                            .setMessage(activity.getString(R.string.tracker_lib_autostart_dialog_body))
                            .setPositiveButton(activity.getString(R.string.tracker_lib_autostart_dialog_positive_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // intent is declared final so this anonymous listener can
                                    // capture it.
                                    activity.startActivity(intent);
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.tracker_lib_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Every notification uses id 1000, so each call replaces the previous one instead of stacking.
     */
    public static void sendNotification(String title, String text) {
        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Decoded on every call, though it is used only below API 21.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tracker_lib_notification_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // From API 21 a small icon is set and visibility is secret, which hides the notification
        // on a secure lock screen. Below 21 only the large icon is set.
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            mBuilder.setSmallIcon(R.drawable.tracker_lib_notification_icon);
        } else {
            mBuilder.setLargeIcon(largeIconBitmap);
        }

        if (getActivityClass() != null) {
            Intent resultIntent = new Intent(getContext(), getActivityClass());
            // SINGLE_TOP reuses the activity when it is already on top instead of starting another
            // instance.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);
        }

        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1000, notification);
    }

    /**
     * Calls the host callback first, then sends the same point-saved broadcast as saveLocation,
     * without saving anything.
     */
    public static void sendLocationChangedEvent(Location location) {
        if (TrackerManager.getTrackerManagerLocationChangedCallback() != null) {
            TrackerManager.getTrackerManagerLocationChangedCallback().onLocationChanged(location);
        }

        BroadcastsManager.sendPointJustSaved();
    }

    public static boolean isMockLocationsEnable(Location location) {
        boolean isMock;

        // On API 22 and below, the device-wide mock-location setting decides whatever the
        // location: any value other than "0" marks every point as mock. From API 23 the location's
        // own isFromMockProvider flag is used.
        if (Build.VERSION.SDK_INT <= 22) {
            String mockLocation = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION);
            isMock = !mockLocation.equals("0");
        } else {
            isMock = location.isFromMockProvider();
        }

        return isMock;
    }

    /**
     * Keeps trackerBindingInterActor in step with the binding state. Only the interactor is
     * stored, never the binder itself.
     */
    private static class TrackerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires TrackerService to return its LocalBinder from onBind; a binder of
            // any other type throws ClassCastException here.
            trackerBindingInterActor = ((TrackerService.LocalBinder) service).getInterActor();
            Log.d("ServiceConnection","onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the interactor of a lost service is not used. Android may later reconnect
            // and call onServiceConnected again.
            trackerBindingInterActor = null;
            Log.d("ServiceConnection","onServiceDisconnected");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding does not reconnect by itself, so the interactor stays null until a
            // new bind succeeds.
            trackerBindingInterActor = null;
            Log.d("ServiceConnection","onBindingDied");
        }
    }
}
