/*
 * Robolectric tests of the tracker screens reached from the profile. They cover choosing a
 * monitoring mode and keeping it across a restart, clearing the tracker log, and "mark me" saving
 * a position and sending it to the daemon. They also check that the track screen keeps its range
 * bar, list and map marker in step, for the local track and for a member's server track. Sign-in,
 * fixes and finishSending come from TrackingJobsTest. The nested TrackScreen builds the track
 * activity and waits until the map, list, range bar and chosen marker are all ready before any
 * assertion.
 */
package ru.gs.geotasks.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.appyvet.rangebar.RangeBar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.enums.LmProviderType;
import ru.gs.draralor.tracker.db.DbManager;
import ru.gs.draralor.tracker.db.entity.TrackerLog;
import ru.gs.draralor.trackermodule.log.LogListAdapter;
import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.map.MarkMeActivity;
import ru.gs.geotasks.tracker.log.TrackingLogActivity;
import ru.gs.geotasks.tracker.settings.TrackingSettingsActivity;
import ru.gs.geotasks.map.TrackMapActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.user.UserFragment;
import ru.gs.geotasks.user.track.MapListFragmentForTrack;
import ru.gs.stubs.daemon.DaemonServer;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** The tracker's screens opened from the profile: monitoring modes, the tracker log and "mark me". */
@RunWith(RobolectricTestRunner.class)
public class TrackingScreensJobsTest {

    @After
    public void clearApp() {
        // Lets any sending finish before the app is cleared, the same as TrackingJobsTest.
        TrackingJobsTest.finishSending();
        AppTestSupport.clearApp();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Gathers the texts shown inside the view into the list, for row-content assertions.
        AppTestSupport.collectTexts(view, texts, false);
        return texts;
    }

    private static RecyclerView shownModes() {
        // Each call builds a fresh settings activity. It then waits for exactly two rows, one per
        // seeded mode.
        TrackingSettingsActivity settings = Robolectric.buildActivity(TrackingSettingsActivity.class,
                new Intent(MyApp.getInstance(), TrackingSettingsActivity.class)).setup().get();
        RecyclerView list = settings.findViewById(R.id.recycler);
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    private static boolean marked(View row) {
        // A row counts as chosen when its background is any colour but white. The background is
        // assumed to be a ColorDrawable.
        return ((ColorDrawable) row.getBackground()).getColor() != Color.WHITE;
    }

    @Test
    public void chosenMonitoringModeGoesToTheTrackerAndSurvivesARestart() throws Exception {
        TrackingJobsTest.signIn("modes@example.com");
        String sender = MyApp.getTrackingManager().getCurrentSenderId();

        // the server's modes, the highest hard level first, the default one marked
        RecyclerView list = shownModes();
        // Precise (hardLevel 2.0) comes before Saving (1.0), and Precise is the seeded default, so
        // row 0 is the one marked.
        assertEquals(List.of("Precise", "gps"), texts(list.getChildAt(0)));
        assertEquals(List.of("Saving", "network"), texts(list.getChildAt(1)));
        assertTrue(marked(list.getChildAt(0)));
        assertFalse(marked(list.getChildAt(1)));

        // Row 1 is Saving, mode 72. Applying it is asynchronous, so the test waits for the current
        // mode to become 72.
        list.getChildAt(1).performClick();
        AppTestSupport.waitFor(() -> MyApp.getTrackingManager().getCurrentMode() == 72L);
        // The tracker's settings for this sender now hold mode 72's seeded values: network
        // provider, 120 and 500.
        assertEquals(LmProviderType.NETWORK_PROVIDER, TrackerManager.getLmProvider(sender));
        assertEquals(Integer.valueOf(120), TrackerManager.getLocationSendingInterval(sender));
        assertEquals(Integer.valueOf(500), TrackerManager.getMaxAccuracyError(sender));

        // the app starts again with the account stored: the choice stays
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AppTestSupport.nextStartedActivity(start);
        assertEquals(72L, MyApp.getTrackingManager().getCurrentMode());
        assertEquals(Integer.valueOf(120), TrackerManager.getLocationSendingInterval(sender));
        // A new settings screen must now mark row 1 and leave row 0 unmarked.
        list = shownModes();
        assertFalse(marked(list.getChildAt(0)));
        assertTrue(marked(list.getChildAt(1)));
    }

    @Test
    public void trackerLogListsItsRowsAndClearingKeepsTheLastSevenDays() throws Exception {
        TrackingJobsTest.signIn("log@example.com");
        // One day is 24 × 3,600,000 = 86,400,000 ms.
        long day = 24 * 3600000L;
        // The entry eight days back falls outside the seven days that clearing keeps. The six-day
        // one falls inside, and so does the "just now" entry.
        DbManager.getDbInstance().trackerLogDao().save(new TrackerLog(System.currentTimeMillis() - 8 * day, "eight days ago", "common"));
        DbManager.getDbInstance().trackerLogDao().save(new TrackerLog(System.currentTimeMillis() - 6 * day, "six days ago", "common"));
        TrackerManager.saveLog("just now");

        // Clearing runs before the log screen opens, so the list reflects what clearing left.
        MyApp.getTrackingManager().clearTrackingLogs();

        TrackingLogActivity log = Robolectric.buildActivity(TrackingLogActivity.class,
                new Intent(MyApp.getInstance(), TrackingLogActivity.class)).setup().get();
        RecyclerView list = log.findViewById(R.id.tracking_log_recycler);
        // The adapter fills asynchronously, so the test waits for at least one item.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<String> shown = new ArrayList<>();
        for (TrackerLog row : ((LogListAdapter) list.getAdapter()).getLogList()) {
            shown.add(row.value);
        }
        // The first rendered row must show the adapter's first value, which ties the view to the
        // list read below.
        assertTrue(texts(list.getChildAt(0)).contains(shown.get(0)));
        assertTrue(shown.contains("just now"));
        assertTrue(shown.contains("six days ago"));
        assertFalse(shown.contains("eight days ago"));
        // newest first
        assertTrue(shown.indexOf("just now") < shown.indexOf("six days ago"));
    }

    @Test
    public void markMeSavesThePositionAndSendsItToTheDaemon() throws Exception {
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TrackingJobsTest.signIn("markme@example.com");
        long accountId = MyApp.getAccount().getId();
        String sender = MyApp.getTrackingManager().getCurrentSenderId();
        LocationManager lm = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS location is the position "mark me" is expected to save and send.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, TrackingJobsTest.fix(43.1155, 131.8855));

        MarkMeActivity markMe = Robolectric.buildActivity(MarkMeActivity.class,
                new Intent(MyApp.getInstance(), MarkMeActivity.class)).setup().get();
        // The done button sits in the action bar's custom view. Pressing it should save the
        // position and finish the activity.
        markMe.getSupportActionBar().getCustomView().findViewById(R.id.custom_action_bar_done_btn).performClick();
        AppTestSupport.waitFor(markMe::isFinishing);

        // The range 0 to Long.MAX_VALUE covers every time, so this means exactly one stored
        // location for the sender.
        assertEquals(1, TrackerManager.getLocalLocation(0, Long.MAX_VALUE, sender).size());
        DaemonServer daemon = AppTestSupport.daemon();
        // A point counts only when both latitude and longitude are within 1e-4 degrees of the
        // marked position.
        AppTestSupport.waitFor(() -> {
            for (DaemonServer.Received<AutomapGS.Point> p : daemon.getPoints()) {
                if (p.glonassId == accountId && Math.abs(p.message.getLat() - 43.1155) < 1e-4
                        && Math.abs(p.message.getLon() - 131.8855) < 1e-4) {
                    return true;
                }
            }
            return false;
        });
        // Once the point has been sent, the sender's local location table is expected to empty.
        AppTestSupport.waitFor(() -> DbManager.getDbInstance().globalLocationDao().count(sender) == 0);
    }

    /** The track screen's map, list and range bar. */
    private static final class TrackScreen {
        final MapListFragmentForTrack fragment;
        final ListView list;
        final RangeBar rangeBar;
        final GoogleMap map;

        /**
         * Builds the track activity from the intent. It then polls until the map is ready, the
         * list holds the given number of rows, the range bar is visible, and one marker has its
         * info window open. The one-slot array carries the map out of the async callback, because
         * a lambda can only capture effectively final locals.
         */
        TrackScreen(Intent intent, int rows) {
            TrackMapActivity activity = Robolectric.buildActivity(TrackMapActivity.class, intent).setup().get();
            fragment = (MapListFragmentForTrack) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            list = activity.findViewById(R.id.list_view_in_track);
            rangeBar = activity.findViewById(R.id.rangebar);
            GoogleMap[] ready = new GoogleMap[1];
            fragment.getUserTrackMapManager().getMapFragment().getMapAsync(m -> ready[0] = m);
            AppTestSupport.waitFor(() -> ready[0] != null && list.getAdapter().getCount() == rows
                    && rangeBar.getVisibility() == View.VISIBLE && currentMarker(ready[0]) != null);
            map = ready[0];
        }

        /** The marker of the chosen point: the one whose info window is open. */
        static Marker currentMarker(GoogleMap map) {
            for (Marker m : map.getMarkers()) {
                // Gives back the first marker with an open info window, or null when none is open.
                if (m.isInfoWindowShown()) return m;
            }
            return null;
        }

        int rangeBarPin() {
            // Reads RangeBar's private rightIndex by reflection. The right pin is the one compared
            // with the chosen row: pins set to (0, 1) make it 1.
            return ReflectionHelpers.getField(rangeBar, "rightIndex");
        }

        List<String> rows() {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Passing null as convertView builds a fresh row for each position. All rows'
                // texts go into one flat list in adapter order.
                rows.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
            return rows;
        }

        /**
         * The chosen point must agree in three places: the range bar's right pin, the list's
         * checked position and the open marker's position.
         */
        void assertChosen(int index, LatLng point) {
            assertEquals(index, rangeBarPin());
            assertEquals(index, list.getCheckedItemPosition());
            assertEquals(point, currentMarker(map).getPosition());
        }
    }

    @Test
    public void localTrackMovesRangeBarListAndMapTogether() throws Exception {
        TrackingJobsTest.signIn("godmode@example.com");
        String sender = MyApp.getTrackingManager().getCurrentSenderId();
        long now = System.currentTimeMillis();
        // Three points 0.01 degrees apart in both latitude and longitude.
        LatLng[] points = {new LatLng(55.700, 37.600), new LatLng(55.710, 37.610), new LatLng(55.720, 37.620)};
        for (int i = 0; i < points.length; i++) {
            android.location.Location l = TrackingJobsTest.fix(points[i].latitude, points[i].longitude);
            // With i = 0, 1, 2 the times are 3, 2 and 1 minutes ago, so points[2] is the newest.
            l.setTime(now - (3 - i) * 60000L);
            TrackerManager.saveLocation(l, sender);
        }

        // The god-mode intent shows the local track. Three saved points mean three rows.
        TrackScreen screen = new TrackScreen(TrackMapActivity.getGodModeIntent(), 3);
        // the newest point is chosen first
        screen.assertChosen(2, points[2]);

        // a row of the list
        screen.list.performItemClick(null, 0, 0);
        // The main looper is run until idle so the work the click posts updates the range bar and
        // map.
        shadowOf(Looper.getMainLooper()).idle();
        screen.assertChosen(0, points[0]);

        // the range bar's pin
        screen.rangeBar.setRangePinsByIndices(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        screen.assertChosen(1, points[1]);

        // a point's marker on the map
        View mapView = screen.fragment.getUserTrackMapManager().getMapFragment().getView();
        // points[0] is projected to screen pixels and tapped there, which must choose row 0 again.
        android.graphics.Point onScreen = screen.map.getProjection().toScreenLocation(points[0]);
        AppTestSupport.tap(mapView, onScreen.x, onScreen.y);
        screen.assertChosen(0, points[0]);
    }

    @Test
    public void membersServerTrackListsItsControlPointsInTimeOrder() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("trackowner@example.com", "secret", "Track Owner");
        long member = server.createAccount("trackmember@example.com", "secret", "Track Member");
        // The member joins the owner's circle. The false and 0 are passed through to the stub
        // server as they stand.
        server.addToCircle(server.circleOf(owner), member, false, 0);
        long now = System.currentTimeMillis();
        String[] addresses = {"Depot", "Crossing", "Warehouse"};
        // For i = 0..3 the points are 4, 3, 2 and 1 minutes old, at latitudes 59.90 to 59.93, with
        // odometer 0 to 3000. All are control points except i = 2, addressed "Street". So the
        // control rows are Depot, Crossing and Warehouse.
        for (int i = 0; i < 4; i++) {
            // the third point is a plain one: on the line, not in the list
            server.addTrackPoint(member, "{\"data\":" + (now - (4 - i) * 60000L) + ",\"lat\":" + (59.90 + i * 0.01)
                    + ",\"lng\":30.30,\"speed\":20,\"direction\":90,\"odometr\":" + (i * 1000) + ",\"control\":" + (i != 2)
                    + ",\"address\":\"" + (i < 2 ? addresses[i] : i == 2 ? "Street" : addresses[2]) + "\"}");
        }
        // another member's point, and one of yesterday, stay out
        server.addTrackPoint(owner, "{\"data\":" + now + ",\"lat\":1,\"lng\":1,\"control\":true,\"address\":\"Elsewhere\"}");
        // This point is dated two days back, so it is not part of today's track.
        server.addTrackPoint(member, "{\"data\":" + (now - 2 * 86400000L) + ",\"lat\":2,\"lng\":2,\"control\":true,\"address\":\"Yesterday\"}");

        Store.Token token = server.issueToken(owner);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivity.getIntentForAuthorizedRightNow(
                MyApp.getInstance(), new JAuthTokenData(token.token, token.refreshToken, token.ttl))).setup().get();
        // The main screen is set up from the intent StartActivity started, before the track screen
        // opens.
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup();

        // as the member's card opens it with no points loaded yet
        Intent intent = new Intent(MyApp.getInstance(), TrackMapActivity.class)
                .putExtra(MapListFragmentForTrack.USER_ID, member)
                .putExtra(MapListFragmentForTrack.TRACK_DATE, 0L)
                .putExtra(MapListFragmentForTrack.USER_NAME, "Track Member");
        // Only today's three control points become rows. The plain "Street" point is left out.
        TrackScreen screen = new TrackScreen(intent, 3);
        assertEquals("Track Member track", ((TrackMapActivity) screen.fragment.getActivity()).getSupportActionBar().getTitle().toString());
        List<String> rows = screen.rows();
        assertTrue(rows.indexOf("Depot") < rows.indexOf("Crossing"));
        assertTrue(rows.indexOf("Crossing") < rows.indexOf("Warehouse"));
        assertFalse(rows.contains("Street"));
        assertFalse(rows.contains("Elsewhere"));
        assertFalse(rows.contains("Yesterday"));
        // The line still holds all four of today's points, including the plain one.
        assertEquals(4, screen.map.getPolylines().get(0).getPoints().size());
        // Row 2 is Warehouse, the i = 3 point at latitude 59.93. The newest control point is
        // chosen first.
        screen.assertChosen(2, new LatLng(59.93, 30.30));

        // from the card, which hands over today's track that it loaded: the same rows, and the range bar's first
        // pin chooses row 0's point
        UserActivity card = Robolectric.buildActivity(UserActivity.class, UserActivity.getIntent(MyApp.getInstance(), member)).setup().get();
        // The card's private userFragment is read by reflection so the test can wait for the user
        // and track to load.
        UserFragment user = ReflectionHelpers.getField(card, "userFragment");
        AppTestSupport.waitFor(() -> user.getWrappedUser() != null && user.getUserTrack() != null);
        // showDetail starts the track activity with the loaded track. The test takes that intent
        // from the card's started activities.
        card.showDetail(null);
        TrackScreen fromCard = new TrackScreen(shadowOf(card).getNextStartedActivity(), 3);
        assertEquals(rows, fromCard.rows());
        // Opened from the card, row 0 (Depot at 59.90) is chosen first, not the newest one.
        fromCard.assertChosen(0, new LatLng(59.90, 30.30));
        // Pins (0, 0) keep the right pin on index 0, so the choice must stay on row 0.
        fromCard.rangeBar.setRangePinsByIndices(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        fromCard.assertChosen(0, new LatLng(59.90, 30.30));
    }
}
