/*
 * Runs as a foreground Android service that records device locations into the local database,
 * writes diagnostic gauge records and periodically starts the upload of unsent points. onCreate
 * builds the Google API client, the location provider manager and the broadcast receivers.
 * onStartCommand checks the work flag and location permissions, then subscribes, goes foreground
 * and starts the send timer, and onConnected registers place geofences, activity recognition and
 * location updates. A sleep mode uses two delayed runnables on one Handler: staying STILL, or
 * staying inside a saved place, creates geoFenceForSleep, an exit-only geofence, and stops
 * location updates. A non-null geoFenceForSleep is the shared state that means the tracker is
 * asleep, and the activity code, candidate place and runnables are reset at each transition.
 */
package ru.gs.draralor.tracker.core;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.enums.PointsSendingStatus;
import ru.gs.draralor.tracker.core.enums.UseFeature;
import ru.gs.draralor.tracker.core.locationProviders.LocationProvidersManager;
import ru.gs.draralor.tracker.core.notifiers.TrackerStatusNotifier;
import ru.gs.draralor.tracker.core.providersStatus.ProvidersStatusManager;
import ru.gs.draralor.tracker.core.receivers.BroadcastsManager;
import ru.gs.draralor.tracker.core.receivers.LocationProvidersStateListener;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;
import ru.gs.draralor.tracker.db.DbDataTransformer;
import ru.gs.draralor.tracker.db.DbManager;
import ru.gs.draralor.tracker.db.entity.GaugeData;
import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerPlace;

public class TrackerService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, TrackerBindingInterActor, LocationProvidersManager.LocationChangedListener,
        BroadcastsManager.ActivityRecognitionUpdateCallback, BroadcastsManager.GeoFencesEventCallback,
        BroadcastsManager.PlacesUpdateCallback, BroadcastsManager.PointsSendingProcessCallback, BroadcastsManager.TrackingSettingsUpdateCallback,
        LocationProvidersStateListener.LocationProviderListenerCallback,
        SystemNetworkChangeReceiver.NetworkChangesReceiver.NetworkChangeReceiverCallback {

    // GoogleApiClient
    private GoogleApiClient googleApiClient;
    /**
     * Used to read the enabled flags of the network and GPS providers, and passed to the provider
     * manager and the provider state listener.
     */
    private LocationManager locationManager;
    /**
     * Does the actual location subscription; it is connected and disconnected with interval and
     * distance values chosen from the current activity code.
     */
    private LocationProvidersManager locationProvidersManager;

    // geofences
    private Geofence geoFenceForSleep;
    /**
     * Created lazily by getGeoFencePendingIntent and then reused, so that removeGeofences targets
     * the same registration that addGeofences made.
     */
    private PendingIntent geoFencePendingIntent;

    // activity recognition
    private int currentActivityCode = -1;
    /**
     * Created lazily by getActivityRecognitionIntent and reused, so that removeActivityUpdates
     * cancels the same subscription that requestActivityUpdates made.
     */
    private PendingIntent activityRecognitionPendingIntent;

    /**
     * Non-null while a place-area countdown exists; the runnable sets this field to null at the
     * end of its own run, and removeRunnableForInPlaceAreaActivation clears it too.
     */
    private Runnable runnableForSleepAfterInPlaceArea;
    /**
     * Non-null while the STILL countdown is pending; onActivityUpdate and
     * onUseGeoFenceForSleepChange test it to know whether a countdown is already running.
     */
    private Runnable runnableForStillToSleep;

    /**
     * Created on the first delayed post, so it is bound to the looper of the thread that makes
     * that first post.
     */
    private Handler handler;
    /**
     * Created on the first bind; every later bind returns the same instance.
     */
    private IBinder binder;

    /**
     * Place whose pending countdown will create the sleep geofence; it is cleared when that
     * runnable runs or when the countdown is cancelled.
     */
    private TrackerPlace trackerPlaceForGeoFenceCandidate;

    /**
     * Replaced on every restart; cancelled and set to null in onDestroy.
     */
    private Timer locationSendingTimer;
    private NotificationPanel notificationPanel;
    private BroadcastsManager broadcastsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without a sender id none of the fields is built and the tracker is stopped, so
        // notificationPanel, googleApiClient and broadcastsManager stay null; onDestroy uses the
        // null broadcastsManager to skip teardown.
        if(TrackerManager.getCurrentSenderId() != null) {
            notificationPanel = new NotificationPanel(TrackerManager.getCurrentSenderId());
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

            locationManager = (LocationManager) TrackerManager.getContext().getSystemService(Context.LOCATION_SERVICE);

            // The provider manager gets the client before connect() is called; location updates
            // are only requested later, from onConnected.
            locationProvidersManager = new LocationProvidersManager(locationManager, googleApiClient, this);
            // Connection is asynchronous: the result arrives through onConnected or
            // onConnectionFailed.
            googleApiClient.connect();

            // Only registers this service as the target of each callback; the receivers start
            // listening when onStartCommand calls subscribeAll.
            broadcastsManager = BroadcastsManager.create(getApplicationContext())
                    .setActivityRecognitionDecisionReceiver(this)
                    .setGeoFencesEventsReceiver(this)
                    .setSettingsUpdateReceiver(this)
                    .setNetworkChangeReceiver(this)
                    .setPointSendingProcessReceiver(this)
                    .setPlacesDataChangedReceiver(this)
                    .setLocationProvidersStateListener(locationManager, this);

            // Startup gauges: app version, management state true, user state true, OS type and OS
            // version, all tagged with the current sender id.
            DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithAppVersion(TrackerManager.getCurrentSenderId()));
            DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithMonitoringSystemManagementState(true, TrackerManager.getCurrentSenderId()));
            DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithUserState(true, TrackerManager.getCurrentSenderId()));
            DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithOsType(TrackerManager.getCurrentSenderId()));
            DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithOsVersion(TrackerManager.getCurrentSenderId()));
        } else {
            TrackerManager.saveLog("TrackerService onCreate with currentSenderId = null");
            // Logs through both the tracker log and the Crashlytics core log before stopping.
            Crashlytics.getInstance().core.log("TrackerService onCreate with empty glonassId");
            TrackerManager.stopTracker();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the trim level; no memory is released here.
        TrackerManager.saveLog("onTrimMemory, level  = " + level);
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int serviceStartMode;
        // The work flag is checked first and the location permission second; either failure stops
        // the tracker and skips all setup.
        if (!PrefsManager.isTrackerInWork()) {
            TrackerManager.saveLog("onStartCommand, but PrefsManager.isTrackerInWork() = false, stopSelf()");
            // START_NOT_STICKY keeps the system from recreating the service after it is killed,
            // while the working branch returns START_STICKY so that it is recreated.
            serviceStartMode = START_NOT_STICKY;
            TrackerManager.stopTracker();
        } else if (!PermissionsManager.checkPermissionsOr(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            PermissionsManager.reportAboutMissingPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            serviceStartMode = START_NOT_STICKY;
            TrackerManager.stopTracker();
        } else {
            // Subscriptions start before the provider setup so that later provider or network
            // broadcasts reach the callbacks. initializeData runs before getNotification is used
            // by startForeground.
            broadcastsManager.subscribeAll();
            notificationPanel.initializeData();
            TrackerManager.saveLogForSender("startForeground()");
            // Passes the current provider flags; setUpTrackerByProvidersAvailability compares them
            // with the stored status, so geofences change only if the network flag differs.
            setUpTrackerByProvidersAvailability(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER), locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            TrackerStatusNotifier.sendTrackingStart();
            startForeground(NotificationPanel.NOTIFICATION_ID, notificationPanel.getNotification());
            // Starts the periodic upload; a repeated start command cancels the old timer first.
            restartTimerForPointsSending();
            serviceStartMode = START_STICKY;
        }
        return serviceStartMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records management state false, the counterpart of the true gauge written in onCreate.
        DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeWithMonitoringSystemManagementState(false, TrackerManager.getCurrentSenderId()));

        // Cancelled before the final send so that no timer run overlaps teardown.
        if (locationSendingTimer != null) {
            locationSendingTimer.cancel();
            locationSendingTimer = null;
        }

        // отправить оставшиеся данные
        if (TrackerManager.isNetworkStateOnline() && TrackerManager.doesUnsentDataExist()) {
            LocationSender.startSender();
        }

        // A null broadcastsManager means onCreate took the no-sender branch, so there is no client
        // or provider manager to tear down. Geofences and activity updates are removed before the
        // client disconnects because both removal methods act only while it is connected.
        if (broadcastsManager != null) {
            broadcastsManager.unSubscribeAll();
            locationProvidersManager.disconnect();
            removeGeoFences();
            removeActivityRecognitionUpdates();
            disconnectGoogleApiClient();
        }

        // Cancels both countdowns so that neither runnable fires after the service is gone.
        removeRunnableForStillActivation();
        removeRunnableForInPlaceAreaActivation();

        // The true argument also removes the notification.
        stopForeground(true);
        TrackerManager.saveLogForSender("stopForeground(true)");
        TrackerStatusNotifier.sendTrackingStop();
    }

    /* LocationProviderListenerCallback implementation */

    @Override
    public void onChangeProvidersAvailability(boolean isNetworkEnabled, boolean isGPSEnabled) {
        // Provider broadcasts take the same path as the start command.
        TrackerManager.saveLogForSender("onChangeProvidersAvailability()");
        setUpTrackerByProvidersAvailability(isNetworkEnabled, isGPSEnabled);
    }

    /**
     * Обработчик включения / отключения одного или обоих провайдеров местоположения (передается их
     * состояние - isGPSEnabled && isNetworkEnabled). В зависимости от этого обновляется состояние
     * трекера
     */
    private void setUpTrackerByProvidersAvailability(boolean isNetworkEnabled, boolean isGPSEnabled) {
        // пишем данные о состоянии провайдеров в гейдж
        DbManager.getDbInstance().gaugeDataDao().save(DbDataTransformer.createGaugeDataWithLocationPermissionState(
                isNetworkEnabled, isGPSEnabled, TrackerManager.getCurrentSenderId()));
        // The log line also carries the current network online state, which plays no part in the
        // decision below.
        TrackerManager.saveLogForSender("Изменение LocationNotificationState: "
                + "isNetworkEnabled = " + isNetworkEnabled + ", isGPSEnabled = " + isGPSEnabled + ", isNetworkStateOnline = " + TrackerManager.isNetworkStateOnline());

        // Only a change of the network flag against the stored status touches geofences. Example:
        // stored true and new false removes all fences; stored false and new true re-registers
        // them; a change of GPS only updates the status.
        if (isNetworkEnabled != ProvidersStatusManager.getProvidersStatus().isNetworkEnabled()) { // NETWORK AVAILABILITY CHANGE
            if (isNetworkEnabled) {
                // обновить все геозоны
                initGeoFencesAPI();
            } else { // только GPS
                removeGeoFences();
            }
        }

        // Must come after the comparison: storing the new flags first would make both sides always
        // equal, and geofences would never be updated.
        updateProvidersStatus(isNetworkEnabled, isGPSEnabled);
    }

    private void updateProvidersStatus( boolean isNetworkEnabled, boolean isGPSEnabled){
        // Stores the flags, redraws the notification and broadcasts the change, in that order.
        TrackerManager.saveLogForSender("updateProvidersStatus()");
        ProvidersStatusManager.updateProvidersStatus(isNetworkEnabled, isGPSEnabled);
        notificationPanel.updateNotificationView();
        TrackerStatusNotifier.sendProviderStatusChanged();
    }

    /* /LocationProviderListenerCallback implementation */

    /* GeoFences */

    private void removeGeoFences() {
        // Does nothing if the client is not connected, so fences registered earlier stay in place
        // in that case.
        if (googleApiClient.isConnected()) {
            TrackerManager.saveLogForSender("removeGeoFences()");
            LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient,
                    // This is the same pending intent that was used in addGeofences().
                    getGeoFencePendingIntent()
            );
        }
    }

    /**
     * удаление гф для сна и повторная установка геозон мест
     */
    private void removeGeoFenceForAr() {
        // Clearing the field before initGeoFencesAPI means the rebuilt request holds only the
        // place fences, so the sleep fence is dropped while the places stay registered.
        TrackerManager.saveLogForSender("removeGeoFenceForAr()");
        geoFenceForSleep = null;
        initGeoFencesAPI();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT; the target service differs from the activity
     * recognition intent, so the two PendingIntents stay distinct.
     */
    private PendingIntent getGeoFencePendingIntent() {
        if (geoFencePendingIntent == null) {
            Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
            geoFencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geoFencePendingIntent;
    }

    /**
     * No-op when the client is not connected. Otherwise it removes all fences and re-adds the
     * places plus the sleep fence when one exists, so every call replaces the whole set.
     */
    private void initGeoFencesAPI() {
        if (googleApiClient.isConnected()) {
            removeGeoFences();
            List<Geofence> geoFences = getGeoFenceList(TrackerManager.getTrackerPlaces(PrefsManager.getCurrentSenderId()));
            if (geoFenceForSleep != null) {
                TrackerManager.saveLogForSender("geoFenceForSleep != null, was added to list of geoFences");
                geoFences.add(geoFenceForSleep);
            } else TrackerManager.saveLogForSender("geoFenceForSleep == null, was not added to list of geoFences");

            // An empty list leaves nothing registered after the removal above, and no empty
            // request is built.
            if (!geoFences.isEmpty()) {
                putGeoFencesToApi(geoFences);
            } else {
                TrackerManager.saveLogForSender("geoFences are empty, not added to api");
            }
        }
    }

    /* /GeoFences */

    private void restartTimerForPointsSending() {
        // Cancels any running timer before creating a new one, so only one sending schedule is
        // active.
        if (locationSendingTimer != null) {
            locationSendingTimer.cancel();
        }
        TrackerManager.saveLogForSender("restartTimerForPointsSending()");

        // java.util.Timer runs its task on its own background thread, so sendLocalPoints runs off
        // the main thread here. The interval is in seconds: 60 gives a first run after 60000 ms
        // and then one every 60000 ms.
        locationSendingTimer = new Timer();
        locationSendingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLocalPoints();
            }
        }, TrackerManager.getLocationSendingInterval() * 1000, TrackerManager.getLocationSendingInterval() * 1000);
    }

    /* GoogleApiClient */

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission nothing is registered. The order is fences, then
        // activity recognition every 30 seconds, then location updates; these read
        // currentActivityCode, which is -1 at first, so the fast settings are used.
        if (PermissionsManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            initGeoFencesAPI();
            if (TrackerManager.getUseActivityRecognition()) {
                initActivityRecognitionUpdates(30L);
            }
            connectForLocationUpdates();
        }
    }

    /**
     * Suspension is ignored; nothing is re-registered here.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows the raw error code only; the service keeps running without location updates.
        Toast.makeText(getApplicationContext(), "Connection result error = " + connectionResult.getErrorCode(), Toast.LENGTH_LONG).show();
    }

    public void disconnectGoogleApiClient() {
        // Null check covers the no-sender path, where the client is never built.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /* /GoogleApiClient */

    private PendingIntent getActivityRecognitionIntent() {
        // Created once and logged; later calls return the same instance.
        if (activityRecognitionPendingIntent == null) {
            Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
            activityRecognitionPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            TrackerManager.saveLogForSender("activityRecognitionPendingIntent created = " + activityRecognitionPendingIntent.toString());
        }
        return activityRecognitionPendingIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service itself is exposed through LocalBinder.getInterActor.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    /* SystemNetworkChangeReceiver callback listener implementation */

    @Override
    public void networkStateChanged(){
        // Pending points are sent only when the network is online. The provider flags are then
        // re-read in every case, so the stored status and the notification refresh on each network
        // change.
        if(TrackerManager.isNetworkStateOnline()){
            sendLocalPoints();
        }
        TrackerManager.saveLogForSender("networkStateChanged()");
        setUpTrackerByProvidersAvailability(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER), locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /* /SystemNetworkChangeReceiver callback listener implementation */

    private void sendLocalPoints() {
        // Called from the timer thread, from network changes and from onLocationChanged when a
        // point falls in a place.
        TrackerManager.saveLogForSender("sendLocalPoints()");
        if (TrackerManager.isNetworkStateOnline() && TrackerManager.doesUnsentDataExist()) {
            LocationSender.startSender();
        }
    }

    /* ActivityRecognition */

    private void initActivityRecognitionUpdates(long timeInterval) {
        TrackerManager.saveLogForSender("initActivityRecognitionUpdates(), time interval = " + timeInterval + " seconds");

        // Without a connected client the call only logs, so the requested interval does not take
        // effect.
        if (googleApiClient.isConnected()) {
            // снимаем прежнюю подписку перед повторным запросом
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, getActivityRecognitionIntent());

            // The interval arrives in seconds and is converted to milliseconds: 30 becomes 30000
            // and the sleep value 600 becomes 600000, that is ten minutes.
            PendingResult<Status> status = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    googleApiClient,
                    1000l * timeInterval,
                    getActivityRecognitionIntent());

            // The callback only logs the outcome; a failure changes no state.
            status.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        TrackerManager.saveLogForSender("Successfully requested for ActivityUpdates");
                    } else {
                        TrackerManager.saveLogForSender("Error when requested for ActivityUpdates, status = "
                                + status.toString());
                    }
                }
            });
        }
    }

    private void removeActivityRecognitionUpdates() {
        // Updates are removed only while connected, but the activity code is reset to -1 in every
        // case.
        if (googleApiClient.isConnected()) {
            TrackerManager.saveLogForSender("removeActivityRecognitionUpdates()");
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, getActivityRecognitionIntent());
        }
        currentActivityCode = -1;
    }

    /* LocationProvidersManager callbacks implementation */

    public void reconnectForLocationsUpdate() {
        // Null only on the no-sender path. Disconnecting first lets connectForLocationUpdates
        // apply settings for the current activity code or for the no-activity mode.
        if (locationProvidersManager != null) {
            TrackerManager.saveLogForSender("reconnectForLocationsUpdate()");
            locationProvidersManager.disconnect();
            connectForLocationUpdates();
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (!TrackerManager.isAllowedToUseTrackerService(location)){
            TrackerManager.saveLogForSender("TrackerManager.isAllowedToUseTrackerService(location) = false");
            TrackerManager.stopTracker();
            return;
        }
        // Accuracy is rounded before comparison. Example: 35.6 rounds to 36 and is dropped with a
        // maximum of 35, while 35.4 rounds to 35 and is kept.
        if (Math.round(location.getAccuracy()) > TrackerManager.getMaxAccuracyError()) {
            TrackerManager.saveLogForSender("Location will not be used cause accuracy > maxAccuracyError, "
                    + "accuracy = " + Math.round(location.getAccuracy()) + ", location: " + locationToString(location));
            return;
        }

        // Every accepted point is stored before any place or sleep logic runs.
        saveLocationToDb(location);

        // Same panel call that onPointSendingEventReceived uses for POINT_NOT_SENT_BUT_SAVED.
        notificationPanel.cannotSendPointWithoutNet();

        TrackerManager.sendLocationChangedEvent(location);

        // Place detection runs only while awake; while the sleep fence exists, points are stored
        // and nothing else happens.
        if (geoFenceForSleep == null) {
            // While points stay inside the candidate place, its countdown keeps running. A point
            // outside it cancels the countdown, clears the candidate and searches the places
            // again. A null candidate counts as outside, so the first point always searches.
            if (!locationBelongsToPlace(location, trackerPlaceForGeoFenceCandidate)) {
                TrackerManager.saveLogForSender("locationBelongsToPlace(location, trackerPlaceForGeoFenceCandidate) = false");
                removeRunnableForInPlaceAreaActivation();
                // isInPlaceArea also stores a second copy of the point, one second later.
                TrackerPlace trackerPlace = isInPlaceArea(location);
                if (trackerPlace != null) {
                    // Entering a place triggers an upload attempt, before any sleep decision.
                    sendLocalPoints();
                    // Both switches must be on. In the condition below, && binds tighter than ||:
                    // a place qualifies if marked YES, or if UNKNOWN with radius within the limit.
                    // Example with a limit of 200: UNKNOWN at 250 is rejected, YES at 250 is
                    // accepted.
                    if (TrackerManager.getUseGeoFenceForSleepMode() && TrackerManager.getUsePlacesForSleepMode()) {
                        // засыпаем в зоне, только если она отмечена для использования как гф
                        // или отметка неизвестна, а радиус не больше допустимого для гф
                        if (geoFenceForSleep == null && (trackerPlace.getUseForGeoFence().equals(UseFeature.YES) ||
                                trackerPlace.getUseForGeoFence().equals(UseFeature.UNKNOWN) &&
                                        trackerPlace.getRadius() <= TrackerManager.getMaxPlaceRadiusForGeoFence())) {
                            trackerPlaceForGeoFenceCandidate = trackerPlace;
                            addRunnableForSleepActivationAfterInPlaceArea();
                        }
                    } else
                        TrackerManager.saveLogForSender("TrackerManager.getUseGeoFenceForSleepMode() && TrackerManager.getUsePlacesForSleepMode() == false, do nothing");
                }
            } else
                TrackerManager.saveLogForSender("locationBelongsToPlace(location, trackerPlaceForGeoFenceCandidate) = true, do nothing");
        }
    }

    private String locationToString(Location location) {
        // Satellite count comes from the "satellites" extra, defaulting to 0, and is empty when
        // there are no extras.
        return
                "provider = " + (location.getProvider() != null ? location.getProvider() : "unknown")
                        + ", lat = " + location.getLatitude()
                        + ", lon = " + location.getLongitude()
                        + ", speed = " + location.getSpeed()
                        + ", height = " + location.getAltitude()
                        + ", nav_time = " + location.getTime()
                        + ", gps_count = " + (location.getExtras() != null ?
                        location.getExtras().getInt("satellites", 0) : "")
                        + ", accuracy = " + location.getAccuracy();
    }

    /* /LocationProvidersManager callbacks implementation */

    /* Sleep / Wake mechanism*/

    /**
     * Отложенный переход в сон после того, как точка попала в зону места
     */
    private void addRunnableForSleepActivationAfterInPlaceArea() {
        TrackerManager.saveLogForSender("addRunnableForSleepActivationAfterInPlaceArea()");
        // A runnable that already exists is removed from the queue and posted again, which
        // restarts its countdown. Otherwise a new one is built.
        if (handler == null) handler = new Handler();
        if (runnableForSleepAfterInPlaceArea != null) {
            handler.removeCallbacks(runnableForSleepAfterInPlaceArea);
        } else {
            runnableForSleepAfterInPlaceArea = new Runnable() {
                @Override
                public void run() {
                    TrackerManager.saveLogForSender("execution of runnableForSleepAfterInPlaceArea was started");
                    // The fields are checked again at run time because sleep may have started, or
                    // the candidate may have been cleared, during the delay. Both fields are
                    // cleared after every run.
                    if (geoFenceForSleep == null && trackerPlaceForGeoFenceCandidate != null) {
                        createGeoFenceForSleepFromPlace(trackerPlaceForGeoFenceCandidate);
                        // Registers the new fence together with the places, stops location updates
                        // and slows activity recognition.
                        putGeoFenceForArToApi(geoFenceForSleep);
                    } else
                        TrackerManager.saveLogForSender("geoFenceForSleep already != null or trackerPlaceForGeoFenceCandidate == null, do nothing");
                    runnableForSleepAfterInPlaceArea = null;
                    trackerPlaceForGeoFenceCandidate = null;
                }
            };
        }

        // The threshold is in seconds: 120 posts the runnable 120000 ms ahead.
        handler.postDelayed(runnableForSleepAfterInPlaceArea, TrackerManager.getInPlaceAreaToSleepThreshold() * 1000);
    }

    private TrackerPlace isInPlaceArea(Location location) {
        // One Location object is reused for each place coordinate.
        Location placeLocation = new Location("place");

        List<TrackerPlace> places = TrackerManager.getTrackerPlaces(TrackerManager.getCurrentSenderId());
        if (places != null) {
            for (TrackerPlace place : places) {
                placeLocation.setLatitude(place.getLat());
                placeLocation.setLongitude(place.getLon());

                // The first place in list order whose radius, in meters, contains the point wins;
                // the boundary counts as inside.
                if (placeLocation.distanceTo(location) <= place.getRadius()) {
                    // Changes the time of the caller's Location, which onLocationChanged has
                    // already saved. It then stores that point once more, one second later, in
                    // both tables.
                    location.setTime(location.getTime() + 1000);
                    DbManager.getDbInstance().localLocationDao().save(new TrackerLocalLocation(location, TrackerManager.getCurrentSenderIdWithCheck()));
                    DbManager.getDbInstance().globalLocationDao().save(new TrackerGlobalLocation(location, TrackerManager.getCurrentSenderIdWithCheck()));
                    TrackerManager.saveLogForSender("isInPlaceArea() = true");
                    return place;
                }
            }
        }
        // Null when no places exist or none contains the point.
        return null;
    }

    private boolean locationBelongsToPlace(Location location, TrackerPlace trackerPlace) {
        boolean locationBelongsToPlace = false;
        // Returns false for a null place or location, with the boundary counting as inside; this
        // false value is why the caller searches again.
        if (trackerPlace != null && location != null) {
            Location placeLocation = new Location("place");
            placeLocation.setLatitude(trackerPlace.getLat());
            placeLocation.setLongitude(trackerPlace.getLon());
            if (placeLocation.distanceTo(location) <= trackerPlace.getRadius()) {
                locationBelongsToPlace = true;
            }
        } else
            TrackerManager.saveLogForSender("trackerPlaceForGeoFenceCandidate == null || location == null == true");

        return locationBelongsToPlace;
    }

    /* /Sleep / Wake mechanism*/

    private void saveLocationToDb(Location location) {
        // Each point produces a metadata gauge, a global row and a local row, all saved under the
        // current sender id.
        GaugeData gaugeData = DbDataTransformer.createGaugeWithPointMetadata(getApplicationContext(), location, TrackerManager.getCurrentSenderId());
        DbManager.getDbInstance().gaugeDataDao().save(gaugeData);
        DbManager.getDbInstance().globalLocationDao().save(new TrackerGlobalLocation(location, TrackerManager.getCurrentSenderId()));

        TrackerLocalLocation localLocation = new TrackerLocalLocation(location, TrackerManager.getCurrentSenderId());
        DbManager.getDbInstance().localLocationDao().save(localLocation);
        TrackerManager.saveLogForSender("Saved location: " + localLocation.toString());
    }

    /* LocationManager */

    private void connectForLocationUpdates() {
        // With activity recognition off, fixed values are used and the activity code is ignored.
        if (TrackerManager.getUseActivityRecognition()) {
            connectToLocationManager(currentActivityCode);
        } else
            connectToLocationManager();
    }

    private void connectToLocationManager() {
        TrackerManager.saveLogForSender("connectToLocationManager without ar");
        // Interval and distance come straight from the settings for the no-activity mode.
        locationProvidersManager.connect(TrackerManager.getTimeWithoutAr(), TrackerManager.getDistanceWithoutAr());
    }

    private void connectToLocationManager(int activityCode) {
        int desireableInterval;
        int desireableDistance;
        // ON_FOOT, WALKING and RUNNING use the walking values. Every other code uses the fast
        // values, including STILL, IN_VEHICLE and the reset value -1, which matches none of the
        // cases. Example: WALKING uses walking time and distance; IN_VEHICLE uses the fast ones.
        switch (activityCode) {
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                desireableInterval = TrackerManager.getActivityWalkingTime();
                desireableDistance = TrackerManager.getActivityWalkingDistance();
                break;
            default:
                desireableInterval = TrackerManager.getActivityFastTime();
                desireableDistance = TrackerManager.getActivityFastDistance();
                break;
        }
        TrackerManager.saveLogForSender("connectToLocationManager with ar");
        locationProvidersManager.connect(desireableInterval, desireableDistance);
    }

    /* GeoFences */

    public boolean createGeoFenceForActivityRecognitionFromLastLocation() {
        // Only builds the fence; callers must register it.
        Location location = locationProvidersManager.getLastKnownLocation();
        if (location != null) {
            // последняя точка должна быть не старше 15 минут
            if (System.currentTimeMillis() - location.getTime() < 900000L) {
                TrackerManager.saveLogForSender("created GeoFenceForActivityRecognition(), lat/lon = "
                        + location.getLatitude() + "/" + location.getLongitude());

                // Exit-only, never expires, centred on the last fix, with the configured radius
                // and request id "0", the same id as the place-based sleep fence.
                geoFenceForSleep = new Geofence.Builder()
                        .setRequestId(String.valueOf(0))
                        .setCircularRegion(location.getLatitude(), location.getLongitude(), TrackerManager.getGeoFenceRadius())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build();

                return true;
            } else
                TrackerManager.saveLogForSender("was not created GeoFenceForActivityRecognition(), last location too old, difference in time = "
                        + ((System.currentTimeMillis() - location.getTime()) / 1000)
                        + " seconds");
        } else
            TrackerManager.saveLogForSender("was not created GeoFenceForActivityRecognition(), last location is null ");

        return false;
    }


    private void putGeoFencesToApi(List<Geofence> geoFences) {
        TrackerManager.saveLogForSender("putGeoFencesToApi()");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an enter initial trigger, a fence that already contains the device reports an enter
        // as soon as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geoFences);
        GeofencingRequest geofencingRequest = builder.build();

        //noinspection MissingPermission
        if (!PermissionsManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionsManager.reportAboutMissingPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            TrackerManager.stopTracker();
        } else {
            LocationServices.GeofencingApi.addGeofences(
                    googleApiClient,
                    geofencingRequest,
                    getGeoFencePendingIntent()
            ).setResultCallback(new ResultCallback<Status>() { // Result processed in onResult().
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        TrackerManager.saveLogForSender("Successfully added geoFences to API");

                    } else {
                        TrackerManager.saveLogForSender("Can not add geoFences to API, status = " + status.toString());
                        // If registration fails while a sleep fence was part of the request, sleep
                        // is abandoned: the field is cleared, and location updates and 30-second
                        // activity recognition return.
                        if (geoFenceForSleep != null) {
                            geoFenceForSleep = null;
                            connectForLocationUpdates();
                            initActivityRecognitionUpdates(30L);
                        }
                        // Reported only when this status code comes with both providers enabled;
                        // other failures are only logged.
                        if(status.getStatusCode() == 1000 && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            Crashlytics.getInstance().core.logException(new Exception("Geofence API error code 1000 in non - standard situation"));
                    }
                }
            });
        }
    }

    private List<Geofence> getGeoFenceList(List<TrackerPlace> placeList) {
        // A mutable list is returned so that initGeoFencesAPI can append the sleep fence.
        List<Geofence> geoFences = new LinkedList<>();

        if (placeList != null && !placeList.isEmpty()) {
            // берём не более 99 мест
            if(placeList.size() > 99) placeList = placeList.subList(0, 99);
            for (TrackerPlace place : placeList) {
                // Zero-radius places are skipped. Example: 120 places where 3 of the first 99 have
                // radius 0 give 96 fences.
                if (place.getRadius() != 0) {
                    // Each place fence uses the place id as its request id and reports both enter
                    // and exit.
                    geoFences.add(new Geofence.Builder()
                            .setRequestId(String.valueOf(place.getPlaceId()))

                            .setCircularRegion(
                                    place.getLat(),
                                    place.getLon(),
                                    place.getRadius()
                            )

                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }
            }
        }
        return geoFences;
    }

    /* BroadcastsManager callbacks implementation */

    @Override
    public void onActivityUpdate(int newActivityCode) {
        // Turning recognition off at run time is handled here too: the updates are removed instead
        // of processed.
        if(!TrackerManager.getUseActivityRecognition()){
            removeActivityRecognitionUpdates();
        } else {
            // Every report is saved as a gauge, even when the code has not changed.
            GaugeData dat = DbDataTransformer.createGaugeWithActivityRecognitionCode(newActivityCode, TrackerManager.getCurrentSenderId());
            DbManager.getDbInstance().gaugeDataDao().save(dat);
            TrackerManager.saveLogForSender("Изменение activity, new = " + ActivityRecognitionIntentService.getActivityName(newActivityCode)
                    + ", old = " + ActivityRecognitionIntentService.getActivityName(currentActivityCode));

            // From here on only a changed code is acted on, so repeated identical reports do
            // nothing more.
            if (currentActivityCode != newActivityCode) {
                // Asleep branch: only IN_VEHICLE wakes the tracker. Other codes are just recorded.
                if (geoFenceForSleep != null && TrackerManager.getUseGeoFenceForSleepMode()) {
                    TrackerManager.saveLogForSender("geoFenceForSleep == null || !TrackerManager.getUseGeoFenceForSleepMode() == false");
                    if (newActivityCode == DetectedActivity.IN_VEHICLE) {
                        TrackerManager.saveLogForSender("geoFenceForSleep != null, but activityCode = "
                                + ActivityRecognitionIntentService.getActivityName(newActivityCode));
                        // Set before connectForLocationUpdates, which reads it, so waking uses the
                        // fast settings.
                        currentActivityCode = newActivityCode;
                        removeGeoFenceForAr();
                        connectForLocationUpdates();
                        initActivityRecognitionUpdates(30L);
                    } else {
                        TrackerManager.saveLogForSender("newActivityCode != DetectedActivity.IN_VEHICLE, do nothing");
                        currentActivityCode = newActivityCode;
                    }
                } else { // не спим
                    TrackerManager.saveLogForSender("geoFenceForSleep == null || !TrackerManager.getUseGeoFenceForSleepMode() == true");
                    if (newActivityCode == DetectedActivity.STILL) {
                        TrackerManager.saveLogForSender("newActivityCode == STILL");
                        currentActivityCode = newActivityCode;
                        // A repeated STILL after a different code does not restart a countdown
                        // that is already pending.
                        if (runnableForStillToSleep == null) addRunnableForStillActivation();
                    } else if (runnableForStillToSleep != null) { // движение до наступления сна
                        removeRunnableForStillActivation();
                        currentActivityCode = newActivityCode;
                    } else if (currentActivityCode == DetectedActivity.STILL) {
                        currentActivityCode = newActivityCode;
                        connectForLocationUpdates();
                    } else if (necessaryToReconnect(currentActivityCode, newActivityCode)) {
                        TrackerManager.saveLogForSender("reconnectForLocationUpdates");
                        currentActivityCode = newActivityCode;
                        connectForLocationUpdates();
                    } else {
                        currentActivityCode = newActivityCode;
                    }
                }
            }
        }
    }

    /**
     * Проверка, нужно ли переподключаться, т.е. изменился ли признак пешехода / автомобилиста
     */
    private boolean necessaryToReconnect(int oldActivity, int newActivity) {
        // Returns true only when one code is in the walking group and the other is not; -1 counts
        // as non-walking.
        boolean oldEqualsWalking = oldActivity == DetectedActivity.ON_FOOT || oldActivity == DetectedActivity.RUNNING
                || oldActivity == DetectedActivity.WALKING;
        boolean newEqualsWalking = newActivity == DetectedActivity.ON_FOOT || newActivity == DetectedActivity.RUNNING
                || newActivity == DetectedActivity.WALKING;
        return oldEqualsWalking != newEqualsWalking;
    }

    /**
     * Добавление раннабла для ожидания спящего режима после того как определен признак "стоим"
     */
    private void addRunnableForStillActivation() {
        TrackerManager.saveLogForSender("addRunnableForStillActivation()");

        // Same pattern as the place countdown: an existing runnable is reposted, which restarts
        // the delay.
        if (handler == null) handler = new Handler();

        if (runnableForStillToSleep != null) {
            handler.removeCallbacks(runnableForStillToSleep);
        } else {
            runnableForStillToSleep = new Runnable() {
                @Override
                public void run() {
                    TrackerManager.saveLogForSender("execution of runnableForStillToSleep was started");
                    // At run time, if not yet asleep: with sleep mode on, a fence is built from
                    // the last fix; with it off, location updates just stop, with no fence to wake
                    // them.
                    if (geoFenceForSleep == null) {
                        if (TrackerManager.getUseGeoFenceForSleepMode()) addGeoFenceAfterStill();
                        else locationProvidersManager.disconnect();
                    }
                    // Cleared after every run so that a later STILL can start a new countdown.
                    runnableForStillToSleep = null;
                }
            };
        }
        // The threshold is in seconds, converted to milliseconds here.
        handler.postDelayed(runnableForStillToSleep, TrackerManager.getStillToSleepThreshold() * 1000);
    }

    private void removeRunnableForStillActivation() {
        // The field is set to null even when no handler exists yet.
        if (handler != null && runnableForStillToSleep != null) {
            TrackerManager.saveLogForSender("removeRunnableForStillActivation()");
            handler.removeCallbacks(runnableForStillToSleep);
        }
        runnableForStillToSleep = null;
    }

    private void removeRunnableForInPlaceAreaActivation() {
        // Also clears the candidate, so a later point must qualify a place again.
        if (handler != null && runnableForSleepAfterInPlaceArea != null) {
            TrackerManager.saveLogForSender("removeRunnableForInPlaceAreaActivation()");
            handler.removeCallbacks(runnableForSleepAfterInPlaceArea);
        }
        runnableForSleepAfterInPlaceArea = null;
        trackerPlaceForGeoFenceCandidate = null;
    }

    private void createGeoFenceForSleepFromPlace(TrackerPlace trackerPlace) {
        TrackerManager.saveLogForSender("addGeoFenceForSleepFromPlace(), lat/lon = "
                + trackerPlace.getLat() + "/" + trackerPlace.getLon() + ", r = " + trackerPlace.getRadius());

        // The radius is raised to at least 100: a place of 40 gets a 100 fence, while 250 stays
        // 250. The fence is exit-only and never expires.
        geoFenceForSleep = new Geofence.Builder()
                .setRequestId(String.valueOf(0))
                .setCircularRegion(
                        trackerPlace.getLat(),
                        trackerPlace.getLon(),
                        trackerPlace.getRadius() >= 100 ? trackerPlace.getRadius() : 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

    }

    private boolean addGeoFenceAfterStill() {
        TrackerManager.saveLogForSender("addGeoFenceAfterStill()");
        // If no recent fix exists, location updates are reconnected, so the tracker keeps
        // recording while awake instead of sleeping.
        if (createGeoFenceForActivityRecognitionFromLastLocation()) {
            putGeoFenceForArToApi(geoFenceForSleep);
            return true;
        } else {
            TrackerManager.saveLogForSender("GeoFenceAfterStill was not added");
            connectForLocationUpdates();
            return false;
        }
    }

    private void putGeoFenceForArToApi(Geofence geofence) {
        // Sleep sequence: register all fences including the sleep one, stop location updates,
        // reset the activity code so the next report counts as a change, and request activity
        // reports every 600 seconds.
        if (geofence != null) {
            initGeoFencesAPI();
            locationProvidersManager.disconnect();

            // сброс текущей активности
            currentActivityCode = -1;
            initActivityRecognitionUpdates(600L);
        }
    }

    @Override
    public void onGeoFenceEventReceived(long geoFenceId, boolean userEnteredToGeoFence, Location triggeredLocation) {

        // The gauge keeps the fence id for both enter and exit.
        if (userEnteredToGeoFence) {
            DbManager.getDbInstance().gaugeDataDao()
                    .save(DbDataTransformer.createGaugeWithGeofenceTransitionEnter(geoFenceId, TrackerManager.getCurrentSenderId()));
            TrackerManager.saveLogForSender("Вход в геозону, id = " + geoFenceId);
        } else {
            DbManager.getDbInstance().gaugeDataDao()
                    .save(DbDataTransformer.createGaugeWithGeofenceTransitionExit(geoFenceId, TrackerManager.getCurrentSenderId()));
            TrackerManager.saveLogForSender("Выход из геозоны, id = " + geoFenceId);
        }

        // при выходе из гф для сна нужно:
        // * удалить гф как таковое
        // * выставить настройки LocationListener
        // * выставить updates интервал AR
        if (!userEnteredToGeoFence && geoFenceForSleep != null) {
            removeGeoFenceForAr();

            // The reset makes connectForLocationUpdates use the fast values and makes the next
            // activity report count as a change.
            currentActivityCode = -1;
            connectForLocationUpdates();
            initActivityRecognitionUpdates(30L);
        }

        // The triggering fix goes through onLocationChanged, with its filters and place logic;
        // without one, a single update is requested instead.
        if (triggeredLocation != null) {
            TrackerManager.saveLogForSender("save triggeredLocation");
            onLocationChanged(triggeredLocation);
        } else {
            TrackerManager.saveLogForSender("triggeredLocation == null");
            locationProvidersManager.connectForSingleUpdate();
        }
    }

    @Override
    public void onLocationProviderUpdate() {
        // While asleep, location updates stay disconnected; the status and notification are
        // refreshed in either case.
        if (geoFenceForSleep == null) reconnectForLocationsUpdate();
        else TrackerManager.saveLogForSender("geoFenceForSleep != null, do nothing");

        updateProvidersStatus(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Override
    public void onUseGeoFenceForSleepChange() {
        // если пользователь не хочет, чтобы трекер засыпал, мы прекращаем искать ему места для гф
        // и убираем текущий гф
        if (!TrackerManager.getUseGeoFenceForSleepMode()) {
            // Turning sleep off wakes the tracker if it is asleep and cancels both countdowns, so
            // no new sleep starts.
            if (geoFenceForSleep != null) {
                removeGeoFenceForAr();
                connectForLocationUpdates();
                initActivityRecognitionUpdates(30L);
            } else
                TrackerManager.saveLogForSender("geoFenceForSleep = null, do nothing");

            removeRunnableForStillActivation();
            removeRunnableForInPlaceAreaActivation();
        } else { // если пользователь хочет, чтобы трекер спал и он "стоит" - запускаем создание гф
            // Turning sleep on while already STILL builds the fence at once, but only when no
            // countdown is pending (one would build it itself) and no fence exists.
            if (TrackerManager.getUseActivityRecognition() && currentActivityCode == DetectedActivity.STILL && runnableForStillToSleep == null && geoFenceForSleep == null)
                addGeoFenceAfterStill();
        }
    }

    @Override
    public void onUseActivityRecognitionChange() {
        // Toggles the activity subscription, then reconnects, because connectForLocationUpdates
        // picks the settings by this same flag.
        if(!TrackerManager.getUseActivityRecognition()){
            removeActivityRecognitionUpdates();
        } else
            initActivityRecognitionUpdates(30L);

        reconnectForLocationsUpdate();
    }

    @Override
    public void onStillToSleepThresholdChange() {
    }

    @Override
    public void onInPlaceAreaToSleepThresholdChange() {
    }

    @Override
    public void onLocationSendingIntervalUpdate() {
        // The new interval applies from the restart; the first send comes a full interval later.
        restartTimerForPointsSending();
    }

    @Override
    public void onLocationUpdatesIntervalChange() {
        // Reconnecting applies the changed values through the provider manager.
        reconnectForLocationsUpdate();
    }

    @Override
    public void onMaxPlaceRadiusForGeoFenceChange() {
    }

    @Override
    public void onMaxAccuracyErrorChange() {
    }

    @Override
    public void onUsePlacesForSleepChange() {
    }

    @Override
    public void onPointSendingEventReceived(PointsSendingStatus sendingProcessState, int sentPointCount, int remainingPointsCount) {
        // Maps each sending status to the notification and to a status broadcast; other statuses
        // are ignored.
        switch (sendingProcessState){
            case POINT_SENT_SUCCESSFULLY:
                notificationPanel.simulateSent(sentPointCount);
                TrackerStatusNotifier.sendPointWasSent(true);
                break;
            case POINT_NOT_SENT_BUT_SAVED:
                notificationPanel.cannotSendPointWithoutNet();
                break;
            case POINT_PROCESSING_FINISHED_WITH_ERROR:
                notificationPanel.simulateNotSentAction(sentPointCount, remainingPointsCount);
                TrackerStatusNotifier.sendPointWasSent(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlacesUpdated() {
        // Replaces the whole fence set, keeping the sleep fence if one exists.
        initGeoFencesAPI();
    }

    /* /BroadcastsManager callbacks implementation */

    public class LocalBinder extends Binder {

        public TrackerBindingInterActor getInterActor(){
            // Hands binding clients the running service instance, typed as the interface.
            return TrackerService.this;
        }

    }
}
