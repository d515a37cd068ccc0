/*
 * Drives the tracker module through the app. A location fed to the shadow LocationManager while
 * TrackerService runs is stored in the local track and in the sending queue, sent to the stub
 * daemon, and removed from the queue after the acknowledgement. Other tests cover the converters'
 * round trips, the DAO queries' bounds, order and per-sender filtering, and the boot receiver.
 * startTracking and stopTracking come in pairs, and clearApp first ends any sending a test left
 * running.
 */
package ru.gs.geotasks.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.PrefsManager;
import ru.gs.draralor.tracker.core.TrackerService;
import ru.gs.draralor.tracker.core.enums.FusedPriority;
import ru.gs.draralor.tracker.core.enums.LmProviderType;
import ru.gs.draralor.tracker.core.enums.LocationsProviderType;
import ru.gs.draralor.tracker.core.enums.UseFeature;
import ru.gs.draralor.tracker.db.Converters;
import ru.gs.draralor.tracker.db.DbManager;
import ru.gs.draralor.tracker.db.TrackerDb;
import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;
import ru.gs.draralor.tracker.db.entity.TrackerLog;
import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.stubs.daemon.DaemonServer;

/** The tracker module itself: storing and sending points, its converters and queries, the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class TrackerModuleTest {

    @After
    public void clearApp() {
        TrackingJobsTest.finishSending();
        AppTestSupport.clearApp();
    }

    /**
     * Matches the account id and the coordinates within 1e-4 degrees rather than exactly.
     */
    private static boolean received(DaemonServer daemon, long glonassId, double lat, double lon) {
        for (DaemonServer.Received<AutomapGS.Point> p : daemon.getPoints()) {
            if (p.glonassId == glonassId && Math.abs(p.message.getLat() - lat) < 1e-4 && Math.abs(p.message.getLon() - lon) < 1e-4) {
                return true;
            }
        }
        return false;
    }

    private static ServiceController<TrackerService> startTracking() {
        // Location permissions are granted before the service is prepared and tracking is started.
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service controller is prepared before startTracker, and runStartedService then runs
        // the service that the start asked for.
        ServiceController<TrackerService> service = TrackingJobsTest.serviceForBinding();
        MyApp.getTrackingManager().startTracker();
        return TrackingJobsTest.runStartedService(service);
    }

    private static void stopTracking(ServiceController<TrackerService> service) {
        TrackerManager.stopTracker();
        service.destroy();
        // Empties the shadow ActivityManager's running services, so a later test does not find
        // this TrackerService still listed.
        shadowOf((ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
    }

    private static void feed(Location location) {
        LocationManager lm = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    @Test
    public void fedLocationIsStoredSentWithItsCoordinatesAndDeletedAfterTheAck() throws Exception {
        TrackingJobsTest.signIn("tracker-sent@example.com");
        long accountId = MyApp.getAccount().getId();
        String sender = MyApp.getTrackingManager().getCurrentSenderId();
        ServiceController<TrackerService> service = startTracking();
        try {
            feed(TrackingJobsTest.fix(48.8584, 2.2945));
            // The range from 0 to Long.MAX_VALUE covers every time, so any stored point for this
            // sender counts.
            AppTestSupport.waitFor(() -> !TrackerManager.getLocalLocation(0, Long.MAX_VALUE, sender).isEmpty());
            TrackerLocalLocation stored = TrackerManager.getLocalLocation(0, Long.MAX_VALUE, sender).get(0);
            assertEquals(48.8584, stored.getLat(), 1e-6);
            assertEquals(2.2945, stored.getLon(), 1e-6);

            DaemonServer daemon = AppTestSupport.daemon();
            AppTestSupport.waitFor(() -> received(daemon, accountId, 48.8584, 2.2945));
            // The sending queue for this sender empties only after the daemon acknowledges the
            // point.
            AppTestSupport.waitFor(() -> DbManager.getDbInstance().globalLocationDao().count(sender) == 0);
            // the local copy stays for the local track
            assertEquals(1, TrackerManager.getLocalLocation(0, Long.MAX_VALUE, sender).size());
        } finally {
            stopTracking(service);
        }
    }

    @Test
    public void pointsStayWhileTheDaemonIsNotListeningAndAreSentOnceItListens() throws Exception {
        int port;
        // Takes a free port, and closing the socket leaves that port with nothing listening until
        // the daemon below is started on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        DaemonServer daemon = AppTestSupport.daemon();
        // the server's configuration hands out an address where nothing listens yet
        AppTestSupport.rest().setDaemon("127.0.0.1", port);
        DaemonServer late = null;
        ServiceController<TrackerService> service = null;
        try {
            TrackingJobsTest.signIn("tracker-offline@example.com");
            long accountId = MyApp.getAccount().getId();
            String sender = MyApp.getTrackingManager().getCurrentSenderId();
            service = startTracking();
            feed(TrackingJobsTest.fix(35.6586, 139.7454));
            // The point is waiting in the sending queue.
            AppTestSupport.waitFor(() -> DbManager.getDbInstance().globalLocationDao().count(sender) == 1);
            // the tracker sends every second; a refused connection keeps the point
            boolean[] tried = new boolean[1];
            // The callback marks that a send was tried, and after that attempt the point must
            // still be queued.
            TrackerManager.startPointsSendingWithCallback(e -> tried[0] = true, sender);
            AppTestSupport.waitFor(() -> tried[0]);
            assertEquals(1, DbManager.getDbInstance().globalLocationDao().count(sender));

            // A daemon now listens on the configured port, so a later send delivers the point and
            // the queue empties.
            late = DaemonServer.start(port);
            DaemonServer listening = late;
            AppTestSupport.waitFor(() -> received(listening, accountId, 35.6586, 139.7454));
            AppTestSupport.waitFor(() -> DbManager.getDbInstance().globalLocationDao().count(sender) == 0);
        } finally {
            if (service != null) {
                stopTracking(service);
            }
            if (late != null) {
                late.close();
            }
            // Points the configuration back at the shared daemon, even when the test fails.
            AppTestSupport.rest().setDaemon(daemon.getHost(), daemon.getPort());
        }
    }

    @Test
    public void convertersReadBackWhatTheyStoreAndUnsetAsUnset() {
        // Each converter must read back the value it stored, and null must come back as null.
        for (LocationsProviderType type : LocationsProviderType.values()) {
            assertEquals(type, Converters.toLocationsProvider(Converters.toInt(type)));
        }
        assertNull(Converters.toLocationsProvider(Converters.toInt((LocationsProviderType) null)));
        for (FusedPriority priority : FusedPriority.values()) {
            assertEquals(priority, Converters.toFusedPriority(Converters.toInt(priority)));
        }
        assertNull(Converters.toFusedPriority(Converters.toInt((FusedPriority) null)));
        for (LmProviderType type : LmProviderType.values()) {
            assertEquals(type, Converters.toLmProvider(Converters.toString(type)));
        }
        assertNull(Converters.toLmProvider(Converters.toString((LmProviderType) null)));
        assertEquals(Boolean.TRUE, Converters.toBoolean(Converters.toInt(Boolean.TRUE)));
        assertEquals(Boolean.FALSE, Converters.toBoolean(Converters.toInt(Boolean.FALSE)));
        assertNull(Converters.toBoolean(Converters.toInt((Boolean) null)));
        for (UseFeature feature : UseFeature.values()) {
            assertEquals(feature, Converters.toUseFeature(Converters.toInt(feature)));
        }
        // The exception to the rule above: a null UseFeature comes back as UNKNOWN, not null.
        assertEquals(UseFeature.UNKNOWN, Converters.toUseFeature(Converters.toInt((UseFeature) null)));
    }

    /**
     * The longitude is fixed at 30.0, so the latitude marks which point is which and the time sets
     * its order.
     */
    private static Location at(double lat, long time) {
        Location location = TrackingJobsTest.fix(lat, 30.0);
        location.setTime(time);
        return location;
    }

    @Test
    public void daoQueriesKeepTheirBoundsOrderAndSender() {
        TrackerDb db = DbManager.getDbInstance();

        // the local track: both bounds included, only the sender's own points
        db.localLocationDao().save(new TrackerLocalLocation(at(1, 1000), "7"));
        db.localLocationDao().save(new TrackerLocalLocation(at(2, 2000), "7"));
        db.localLocationDao().save(new TrackerLocalLocation(at(3, 3000), "7"));
        db.localLocationDao().save(new TrackerLocalLocation(at(4, 2000), "8"));
        List<Double> lats = new ArrayList<>();
        // Bounds 2000 and 3000 are both included, which gives latitudes 2 and 3. Sender 8's point
        // at 2000 is left out. The latitudes are sorted because the query's order is not checked
        // here.
        for (TrackerLocalLocation l : db.localLocationDao().getLocationsByTime(2000, 3000, "7")) {
            lats.add(l.getLat());
        }
        Collections.sort(lats);
        assertEquals(List.of(2.0, 3.0), lats);

        // the sending queue: the earliest first, per sender, deleted from the front
        for (int i = 1; i <= 3; i++) {
            // Sender 7 gets latitudes 1, 2 and 3 at times 1000, 2000 and 3000. Sender 8's point at
            // 500 is earlier, but it belongs to another sender.
            db.globalLocationDao().save(new TrackerGlobalLocation(at(i, i * 1000L), "7"));
        }
        db.globalLocationDao().save(new TrackerGlobalLocation(at(9, 500), "8"));
        // The two earliest points of sender 7 are latitudes 1 and 2, even though sender 8 has an
        // earlier point.
        List<TrackerGlobalLocation> first = db.globalLocationDao().getFirstNItems(2, "7");
        assertEquals(2, first.size());
        assertEquals(1.0, first.get(0).lat, 0);
        assertEquals(2.0, first.get(1).lat, 0);
        // Deleting the first two leaves latitude 3 for sender 7. The count without a sender covers
        // all senders, 1 + 1 = 2.
        db.globalLocationDao().deleteFirstNItems(2, "7");
        assertEquals(1, db.globalLocationDao().count("7"));
        assertEquals(3.0, db.globalLocationDao().getFirstNItems(5, "7").get(0).lat, 0);
        assertEquals(2, db.globalLocationDao().count());

        // the log: rows exactly at the bound stay
        db.trackerLogDao().save(new TrackerLog(999, "before", "common"));
        db.trackerLogDao().save(new TrackerLog(1000, "at", "common"));
        // The row at 999 is removed and the row exactly at 1000 stays, so the bound is exclusive.
        db.trackerLogDao().deleteOlderThan(1000L);
        List<String> left = new ArrayList<>();
        for (TrackerLog log : db.trackerLogDao().getAll()) {
            left.add(log.value);
        }
        assertTrue(left.contains("at"));
        assertFalse(left.contains("before"));
    }

    @Test
    public void bootRestartsTrackingOnlyWhenItWasInWork() {
        MyApp app = MyApp.getInstance();
        // Nothing was stored as being in work, so boot must start no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // as the tracker left it when it was working
        PrefsManager.setTrackerInWork(true);
        // Now that the tracker is marked as in work, the same broadcast must start TrackerService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        // signed out there is no sender: the service stops itself and its destroy does not throw
        Robolectric.buildService(TrackerService.class, started).create().destroy();
    }
}
