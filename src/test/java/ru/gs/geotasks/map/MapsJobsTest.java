/*
 * Drives IssueMapActivity under Robolectric and checks what its GoogleMap shows. It covers the map
 * type, camera and tile overlay read from the default preferences, several points with the chosen
 * one centred, and the address-setting mode, where a typed or tapped address is resolved through
 * the test RestServer's places and returned in the result intent. Each test builds the screen from
 * a MapWithSeveralPointsActivity intent and reaches the map through mapOf. It polls with
 * AppTestSupport.waitFor because the map, its markers and the server replies all arrive
 * asynchronously.
 */
package ru.gs.geotasks.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.issue.IssueMapActivity;
import ru.gs.geotasks.map.map_fragments.AddressSetterMapFragment;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.map.tileProviders.DraralorTileProvider;
import ru.gs.geotasks.utils.Constants;
import ru.gs.stubs.rest.RestServer;

/**
 * Every test runs on the same fixed 360 by 640 dp configuration, so resource selection does not
 * depend on the machine running the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapsJobsTest {

    /**
     * JUnit runs this after every test, failed ones included, so preferences and sign-in left by
     * one test do not carry into the next.
     */
    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** The map of the screen's map fragment, once it is ready. */
    private static GoogleMap mapOf(Activity screen) {
        // A one-element array lets the lambda store the map, because a lambda can only capture
        // effectively final locals. The casts require the activity to be a support
        // FragmentActivity and the R.id.map fragment to be a BaseMapFragment; otherwise they throw
        // ClassCastException.
        GoogleMap[] map = new GoogleMap[1];
        ((BaseMapFragment<?>) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The getMapAsync callback may fire later, so the map is read only after polling shows the
        // callback has stored it.
        AppTestSupport.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static void signIn(String email) throws Exception {
        // StartActivity is built already authorized with a new account for the email. The intent
        // it starts next goes to nextStartedActivity, and the return value is dropped, so only the
        // sign-in side effects matter.
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), AppTestSupport.newAccount(email));
        AppTestSupport.nextStartedActivity(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    /** A map opens with the map type and the camera kept in the preferences; the own tiles show their attribution. */
    @Test
    public void mapTypeAndCameraComeFromThePreferences() {
        // The preference stores an entry of pref_map_type_array by its text, so entries are picked
        // by index. The assertions below show that index 4 gives the satellite type and index 0
        // the own tiles.
        String[] types = MyApp.getInstance().getResources().getStringArray(R.array.pref_map_type_array);
        // commit, unlike apply, writes synchronously, so the activity built next already reads the
        // type and the camera at 59.93, 30.31, zoom 12.
        MyApp.getInstance().getDefaultPreferences().edit().putString(Constants.PREFERENCES_KEY_MAP_TYPE, types[4])
                .putFloat(Constants.MAP_CAMERA_LATITUDE, 59.93f).putFloat(Constants.MAP_CAMERA_LONGITUDE, 30.31f)
                .putFloat(Constants.MAP_CAMERA_ZOOM, 12f).commit();
        // The false flag opens the plain map, not the address-setting one that true opens in the
        // later tests. No point is passed, so the camera can only come from the preferences.
        Activity satellite = Robolectric.buildActivity(IssueMapActivity.class,
                MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, false)).setup().get();
        GoogleMap map = mapOf(satellite);
        // The type is applied after the map is ready, so it is polled rather than asserted at
        // once.
        AppTestSupport.waitFor(() -> map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
        // The camera values were stored as floats, which differ slightly from the double literals,
        // hence the 1e-4 tolerance.
        assertEquals(59.93, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(30.31, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(12f, map.getCameraPosition().zoom, 1e-4);
        // The satellite type uses the map's own imagery, so no tile overlay is added.
        assertTrue(map.getTileOverlays().isEmpty());

        // Only the type changes; the camera preferences written above stay in place.
        MyApp.getInstance().getDefaultPreferences().edit().putString(Constants.PREFERENCES_KEY_MAP_TYPE, types[0]).commit();
        Activity tiles = Robolectric.buildActivity(IssueMapActivity.class,
                MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, false)).setup().get();
        GoogleMap tiled = mapOf(tiles);
        // With entry 0 the built-in layer is switched off (MAP_TYPE_NONE) and a single overlay fed
        // by DraralorTileProvider draws the tiles, and the osm_link view becomes visible next to
        // it. The overlay is polled because it is added asynchronously.
        AppTestSupport.waitFor(() -> !tiled.getTileOverlays().isEmpty());
        assertEquals(GoogleMap.MAP_TYPE_NONE, tiled.getMapType());
        assertTrue(tiled.getTileOverlays().get(0).getTileProvider() instanceof DraralorTileProvider);
        assertTrue(tiles.findViewById(R.id.osm_link).isShown());
    }

    /** Several points are shown with their titles, the camera at the chosen one with its zoom. */
    @Test
    public void severalPointsAreShownAndTheChosenOneCentred() {
        // The three lists run in parallel: index i of points, titles and zooms all describe the
        // same place.
        ArrayList<LatLng> points = new ArrayList<>(Arrays.asList(new LatLng(55.75, 37.61), new LatLng(59.93, 30.31), new LatLng(55.79, 49.12)));
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("Moscow", "Saint Petersburg", "Kazan"));
        ArrayList<Integer> zooms = new ArrayList<>(Arrays.asList(10, 13, 11));
        // The argument 1 chooses the second point, so the camera must land on 59.93, 30.31 at that
        // point's own zoom 13, not 10 or 11.
        Activity screen = Robolectric.buildActivity(IssueMapActivity.class,
                MapWithSeveralPointsActivity.getIntent(IssueMapActivity.class, points, titles, zooms, 1, false)).setup().get();
        GoogleMap map = mapOf(screen);
        Set<String> shown = new HashSet<>();
        // Markers appear asynchronously. The set is rebuilt on every poll so titles from a partial
        // pass do not count, and three distinct titles mean all markers are in. Duplicate titles
        // could never reach three.
        AppTestSupport.waitFor(() -> {
            shown.clear();
            for (Marker m : map.getMarkers()) shown.add(m.getTitle());
            return shown.size() == 3;
        });
        assertEquals(new HashSet<>(titles), shown);
        assertEquals(59.93, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(30.31, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(13f, map.getCameraPosition().zoom, 1e-6);
    }

    /** An address typed on the address map is found by the server's geocoding, picked and handed back with its point. */
    @Test
    public void anAddressIsFoundPickedAndHandedBack() throws Exception {
        // The server answers the app's address lookups from the places added here. Only the first
        // place's label contains the text typed below.
        RestServer server = AppTestSupport.pointAppAtServers();
        server.addPlaces("[{\"label\":\"Kremlin embankment\",\"formattedLabel\":\"Moscow, Kremlin embankment\",\"lat\":55.7495,\"lon\":37.6170,\"zoom\":16,\"groupName\":\"Moscow\"},"
                + "{\"label\":\"Nevsky prospect\",\"formattedLabel\":\"Saint Petersburg, Nevsky prospect\",\"lat\":59.9343,\"lon\":30.3351,\"zoom\":16,\"groupName\":\"Saint Petersburg\"}]");
        // The test signs in first, before the address screen is built, as both address tests do.
        signIn("maps38@example.com");
        // The true flag opens the address-setting map with the address_edit_text field and an
        // AddressSetterMapFragment.
        IssueMapActivity screen = Robolectric.buildActivity(IssueMapActivity.class,
                MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, true)).setup().get();
        // The map is awaited only so the fragment is fully set up; the map itself is not needed
        // here.
        mapOf(screen);
        AutoCompleteTextView address = screen.findViewById(R.id.address_edit_text);
        address.setText("kremlin");
        // The lower-case "kremlin" must match the "Kremlin embankment" place and not the other
        // one, leaving exactly one suggestion.
        AppTestSupport.waitFor(() -> address.getAdapter().getCount() == 1);
        // The drop-down is shown and awaited, then its first row is selected, because
        // performCompletion takes the selected row. The field then holds the formattedLabel rather
        // than the label.
        address.showDropDown();
        AppTestSupport.waitFor(address::isPopupShowing);
        address.setListSelection(0);
        address.performCompletion();
        assertEquals("Moscow, Kremlin embankment", address.getText().toString());

        // Save finishes the screen with RESULT_OK and an intent carrying the formatted label as
        // marker_title and the place's coordinates as marker_lat_lng.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Moscow, Kremlin embankment", result.getStringExtra("marker_title"));
        LatLng point = result.getParcelableExtra("marker_lat_lng");
        assertEquals(55.7495, point.latitude, 1e-6);
        assertEquals(37.6170, point.longitude, 1e-6);
    }

    /** A tap on the address map names the point by the server's reverse geocoding (the nearest address). */
    @Test
    public void aTappedPointGetsTheNearestAddress() throws Exception {
        // A single place near the tap is enough for the server to return it as the nearest
        // address.
        RestServer server = AppTestSupport.pointAppAtServers();
        server.addPlaces("[{\"label\":\"Red square\",\"formattedLabel\":\"Moscow, Red square\",\"lat\":55.7539,\"lon\":37.6208,\"zoom\":16,\"groupName\":\"Moscow\"}]");
        signIn("maps38r@example.com");
        IssueMapActivity screen = Robolectric.buildActivity(IssueMapActivity.class,
                MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, true)).setup().get();
        GoogleMap map = mapOf(screen);
        // The cast holds because the true flag makes the R.id.map fragment an
        // AddressSetterMapFragment.
        AddressSetterMapFragment fragment = (AddressSetterMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
        // the map's click listener, as a tap on the map calls it
        LatLng tapped = new LatLng(55.7540, 37.6200);
        fragment.onMapClick(tapped);
        AutoCompleteTextView address = screen.findViewById(R.id.address_edit_text);
        // The field fills only once the reverse lookup reply arrives, so it is polled.
        AppTestSupport.waitFor(() -> address.getText().toString().equals("Moscow, Red square"));
        List<Marker> markers = new ArrayList<>();
        // The marker sits at the tapped latitude 55.7540, not at the place's 55.7539. The marker
        // follows the tap, and only the title comes from the server.
        AppTestSupport.waitFor(() -> { markers.clear(); markers.addAll(map.getMarkers()); return markers.size() == 1; });
        assertEquals(55.7540, markers.get(0).getPosition().latitude, 1e-6);

        // The result likewise pairs the server's title with the tapped longitude 37.6200 rather
        // than the place's 37.6208.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Moscow, Red square", result.getStringExtra("marker_title"));
        assertEquals(37.6200, ((LatLng) result.getParcelableExtra("marker_lat_lng")).longitude, 1e-6);
    }
}
