/*
 * Robolectric tests of the tracker's monitoring job. They seed two monitoring modes on the stub
 * REST server, sign in through StartActivity, and hand TrackerService's binder to bindService.
 * After the app asks to start the tracker, they start the service and list it as running, as the
 * system would. A simulated GPS fix is then expected to reach the stub daemon as a point plus a
 * "monitoring_state" gauge. The static helpers are shared with TrackingScreensJobsTest and need
 * this order: seedModes before sign-in, serviceForBinding before startTracker, runStartedService
 * after it, and finishSending before clearApp.
 */
package ru.gs.geotasks.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.LocationSender;
import ru.gs.draralor.tracker.core.TrackerService;
import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.daemon.DaemonServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    /**
     * Static, so it stays true for every later test in the same class loader. seedModes therefore
     * posts the modes at most once per run.
     */
    private static boolean modesSeeded;

    /** Two modes on the server: the default one reads GPS and sends every second. */
    static void seedModes() throws Exception {
        if (!modesSeeded) {
            // Mode 71 is the default: gps, sending interval 1, accuracy limit 100. Mode 72
            // (network, 120, 500) has the lower hardLevel. TrackingScreensJobsTest switches to it
            // and checks exactly those values.
            AppTestSupport.rest().seed("monitoringModes", "["
                    + "{\"id\":71,\"title\":\"Precise\",\"description\":\"gps\",\"provider\":{\"type\":\"location_manager\",\"mode\":\"gps\"},"
                    + "\"locationSendingInterval\":1,\"maxAccuracyError\":100,\"timeIntWithoutAr\":1,\"distanceIntWithoutAr\":0,"
                    + "\"hardLevel\":2.0,\"default\":true},"
                    + "{\"id\":72,\"title\":\"Saving\",\"description\":\"network\",\"provider\":{\"type\":\"location_manager\",\"mode\":\"network\"},"
                    + "\"locationSendingInterval\":120,\"maxAccuracyError\":500,\"timeIntWithoutAr\":300,\"distanceIntWithoutAr\":100,"
                    + "\"hardLevel\":1.0,\"default\":false}]");
            modesSeeded = true;
        }
    }

    /** Signs in through StartActivity, which loads the server's configuration and sets up the default mode. */
    static void signIn(String email) throws Exception {
        // The modes must be on the server before StartActivity loads its configuration, or no
        // default mode could be set up.
        seedModes();
        JAuthTokenData token = AppTestSupport.newAccount(email);
        // setup() drives the activity through create, start and resume with the new account's
        // token in the intent.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token)).setup().get();
        AppTestSupport.nextStartedActivity(start);
        // Sign-in is treated as finished only once the tracker's base settings exist for the
        // current sender id. waitFor keeps polling until then.
        AppTestSupport.waitFor(() -> TrackerManager.areBaseSettingsSet(MyApp.getTrackingManager().getCurrentSenderId()));
    }

    /** The service the system would run for the tracker: its binder is the one bindService hands out. */
    static ServiceController<TrackerService> serviceForBinding() {
        // The controller is only built here, not created. Its binder comes from onBind on that
        // bare instance.
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class);
        // From now on, any bindService for TrackerService gets this binder. That is why the
        // controller must be registered before startTracker runs.
        shadowOf(MyApp.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(MyApp.getInstance(), TrackerService.class), service.get().onBind(null));
        return service;
    }

    /** Runs the service the app asked to start, and lists it as running, as the system would. */
    static ServiceController<TrackerService> runStartedService(ServiceController<TrackerService> service) {
        Application app = MyApp.getInstance();
        Intent started;
        // Other started services may be queued ahead, so the loop skips intents with no component
        // or another class. It assumes a TrackerService start is somewhere in the queue.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !TrackerService.class.getName().equals(started.getComponent().getClassName()));
        // Creates the service with the app's own start intent, then delivers onStartCommand with
        // flags 0 and startId 1.
        service.withIntent(started).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackerService.class);
        // The shadow ActivityManager reports no running services unless told.
        // TrackerManager.isServiceRunning is judged against this one-entry list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return service;
    }

    /**
     * A GPS-provider fix stamped with the current time. Its 5 m accuracy is well inside both
     * seeded modes' maxAccuracyError (100 and 500), so neither mode should drop it.
     */
    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Gives true if any received gauge matches the account's glonassId and the exact name and
     * value. Order and duplicates don't matter.
     */
    static boolean hasGauge(DaemonServer daemon, long glonassId, String name, String value) {
        for (DaemonServer.Received<ru.draralor.automapgslibrary.AutomapGS.Gauge> g : daemon.getGauges()) {
            if (g.glonassId == glonassId && g.message.getName().equals(name) && g.message.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Lets a sending in flight finish on the main looper: a sender left running would stop later ones from starting. */
    static void finishSending() {
        // Polls until LocationSender reports no task running.
        AppTestSupport.waitFor(() -> !LocationSender.isTaskRunning());
    }

    @After
    public void clearApp() {
        // Runs before clearApp so that a sending still in flight cannot carry into the next test.
        finishSending();
        AppTestSupport.clearApp();
    }

    @Test
    public void monitoringOnSendsLocationsToTheDaemonAndOffStopsTheService() throws Exception {
        // Location permissions are granted before sign-in and before the tracker starts reading
        // the location manager.
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("monitoring@example.com");
        long accountId = MyApp.getAccount().getId();
        DaemonServer daemon = AppTestSupport.daemon();

        // what ProfileFragment's switch does when turned on
        ServiceController<TrackerService> service = serviceForBinding();
        // serviceForBinding has already been called, so the tracker's bind receives the
        // controller's binder.
        MyApp.getTrackingManager().startTracker();
        runStartedService(service);
        assertTrue(TrackerManager.isServiceRunning());

        LocationManager lm = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager hands this fix to the listeners the running tracker
        // registered.
        shadowOf(lm).simulateLocation(fix(55.7512, 37.6184));
        AppTestSupport.waitFor(() -> {
            for (DaemonServer.Received<ru.draralor.automapgslibrary.AutomapGS.Point> p : daemon.getPoints()) {
                // A point counts when it carries this account's id and its latitude is within 1e-4
                // degrees of the simulated 55.7512.
                if (p.glonassId == accountId && Math.abs(p.message.getLat() - 55.7512) < 1e-4) {
                    return true;
                }
            }
            return false;
        });
        AppTestSupport.waitFor(() -> hasGauge(daemon, accountId, "monitoring_state", "on"));

        // and when turned off
        TrackerManager.stopTracker();
        // stopTracker must have asked to stop TrackerService. The test then destroys the
        // controller and empties the running list itself, since the shadows do neither.
        Intent stopped = shadowOf(MyApp.getInstance()).getNextStoppedService();
        assertEquals(TrackerService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        shadowOf((ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        assertFalse(TrackerManager.isServiceRunning());
        // the "off" gauge waits in the tracker's store for the next sending (only points trigger one on destroy)
        TrackerManager.startPointsSending(MyApp.getTrackingManager().getCurrentSenderId());
        AppTestSupport.waitFor(() -> hasGauge(daemon, accountId, "monitoring_state", "off"));
    }
}
