/*
 * Exercises the places of a circle against the test RestServer. It covers the PlacesFragment list
 * and map, PlaceActivity in its new, browse and edit modes, the place events between two picked
 * dates, and the tracker's places built from the loaded list. Each test signs in through
 * StartActivity into NavigationActivity and seeds places as JSON through place. It then drives the
 * screens with direct calls such as onOptionsItemSelected and performClick, polling with
 * AppTestSupport.waitFor because loads and saves finish asynchronously. Results are checked on
 * both sides: in the server store's catalogs and in TrackerManager's places for the current sender
 * id.
 */
package ru.gs.geotasks.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.db.entity.TrackerPlace;
import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** Places (geofences) of a circle, for its admins: list and map, create/edit/delete, events, tracker geofences. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PlacesJobsTest {

    /**
     * Runs after every test, so the sign-in and circle chosen in one test do not carry into the
     * next.
     */
    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** Signs in from the app's start and opens the main screen; returns it. */
    private static NavigationActivity signIn(JAuthTokenData token) {
        // StartActivity is built already authorized with the token, and the intent it starts next
        // is used to build NavigationActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token)).setup().get();
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup().get();
        // A circle id above zero shows that sign-in has chosen a current circle. Callers read that
        // id right after, to seed places into it.
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() > 0);
        return main;
    }

    private static String place(long id, long circleId, String name, double lat, double lon, int radius) {
        // Longitude comes before latitude in the GeoJSON point, so place(9301, c, "Office", 55.75,
        // 37.61, 150) yields coordinates [37.61, 55.75] and the address "Office street". The name
        // is inserted without escaping, so it must not contain a quote.
        return "{\"id\": " + id + ", \"circleId\": " + circleId + ", \"name\": \"" + name + "\", \"address\": \"" + name + " street\","
                + " \"geom\": {\"type\": \"Point\", \"coordinates\": [" + lon + ", " + lat + "]}, \"radius\": " + radius + "}";
    }

    /** The places tab from the drawer (admins only have it). */
    private static PlacesFragment openPlaces(NavigationActivity main) {
        // The drawer item is looked up by MyApp.getCurrentPlaceItemPosition. That value is -1 for
        // a plain member, as a later test asserts, so only an admin of the circle can use this
        // helper.
        ru.gs.geotasks.nav.NavigationDrawerFragment drawer = (ru.gs.geotasks.nav.NavigationDrawerFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawer.onMenuItemClick(MyApp.getCurrentPlaceItemPosition());
        AppTestSupport.waitFor(() -> placesFragment(main) != null);
        return placesFragment(main);
    }

    private static PlacesFragment placesFragment(NavigationActivity main) {
        // Searches the fragments by type, not by tag or id, and returns the first PlacesFragment
        // or null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof PlacesFragment) return (PlacesFragment) f;
        return null;
    }

    private static GoogleMap mapOf(Fragment fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // Only the given fragment's child fragments are searched. The AtomicReference lets the
        // callback store the map, and if no child is a BaseMapFragment the wait below can never be
        // satisfied.
        for (Fragment f : fragment.getChildFragmentManager().getFragments())
            if (f instanceof BaseMapFragment) ((BaseMapFragment<?>) f).getMapAsync(map::set);
        AppTestSupport.waitFor(() -> map.get() != null);
        return map.get();
    }

    private static JPlace placeOf(PlaceActivity activity) {
        // Returns null while no PlaceFragment is attached, which is why callers poll it to know
        // the place has loaded.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PlaceFragment) return ((PlaceFragment) f).getPlace();
        return null;
    }

    private static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Texts are collected from the window's decor view, so the check sees the whole screen,
        // action bar included.
        AppTestSupport.collectTexts(activity.getWindow().getDecorView(), texts, true);
        return texts;
    }

    private static void clickDone(Activity activity) {
        // The Done button lives in the action bar's custom view, not in the activity layout, so it
        // is looked up there.
        Button done = (Button) ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar()
                .getCustomView().findViewById(R.id.custom_action_bar_done_btn);
        done.performClick();
    }

    @Test
    public void placesAreListedWithTheirRadiusOnTheMapCreatedEditedAndDeleted() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        JAuthTokenData token = AppTestSupport.newAccount("places@example.com");
        NavigationActivity main = signIn(token);
        long circleId = MyApp.getCurrentCircleId();
        // The place is seeded after sign-in because it needs the circle id. The refresh below then
        // loads it into the list.
        server.seed("places", place(9301, circleId, "Office", 55.75, 37.61, 150));

        // the list and the map with the radius circle
        PlacesFragment places = openPlaces(main);
        // The refresh makes the list load the seeded place. On the map its 150 m radius becomes
        // the circle's radius and its latitude 55.75 the circle's centre.
        places.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppTestSupport.waitFor(() -> shownTexts(main).contains("Office"));
        GoogleMap map = mapOf(places);
        AppTestSupport.waitFor(() -> !map.getCircles().isEmpty());
        Circle circle = map.getCircles().get(0);
        assertEquals(150, circle.getRadius(), 0.01);
        assertEquals(55.75, circle.getCenter().latitude, 1e-9);

        // a new one: its point comes back from the map editor
        PlaceActivity create = Robolectric.buildActivity(PlaceActivity.class, PlaceActivity.getIntentForNew(main)).setup().get();
        ((EditText) create.findViewById(R.id.place_name_edit)).setText("Depot");
        ((EditText) create.findViewById(R.id.place_radius_edit)).setText("300");
        // The no_coordinate view starts PlaceMapActivity for a result. The test answers as that
        // editor would, using the marker_lat_lng and marker_title extras the address map returns.
        create.findViewById(R.id.no_coordinate).performClick();
        Intent editor = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(PlaceMapActivity.class.getName(), editor.getComponent().getClassName());
        shadowOf(create).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("marker_lat_lng", new LatLng(55.80, 37.50)).putExtra("marker_title", "Depot road"));
        // Done saves the new place: the marker title "Depot road" becomes its address and the
        // typed "300" its radius.
        clickDone(create);
        AppTestSupport.waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        JsonObject depot = null;
        // The new place is found by name because the server assigns its id. If no "Depot" exists,
        // depot stays null and the next line throws.
        for (JsonObject p : server.store.catalogs.get("places")) if ("Depot".equals(p.get("name").getAsString())) depot = p;
        assertEquals(300, depot.get("radius").getAsInt());
        assertEquals("Depot road", depot.get("address").getAsString());
        long depotId = depot.get("id").getAsLong();

        // edited from its browse screen's menu
        PlaceActivity browse = Robolectric.buildActivity(PlaceActivity.class, PlaceActivity.getIntentForBrowse(main, "Depot", depotId)).setup().get();
        // Waits for the place to load, so the edit item acts on a loaded place.
        AppTestSupport.waitFor(() -> placeOf(browse) != null);
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.edit_place));
        // Edit is another PlaceActivity started for a result, built here from the intent that
        // browse requested.
        Intent editIntent = shadowOf(browse).getNextStartedActivityForResult().intent;
        PlaceActivity edit = Robolectric.buildActivity(PlaceActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.place_name_edit);
        // The edit form is filled from the server asynchronously, so the test waits until the
        // stored name appears before changing it.
        AppTestSupport.waitFor(() -> "Depot".equals(name.getText().toString()));
        name.setText("Main depot");
        clickDone(edit);
        AppTestSupport.waitFor(edit::isFinishing);
        // Only the name was changed; the radius 300 set at creation must survive the edit.
        assertEquals("Main depot", server.store.catalogItem("places", depotId).get("name").getAsString());
        assertEquals(300, server.store.catalogItem("places", depotId).get("radius").getAsInt());

        // The tracker keeps places per sender id. After this refresh it must hold two: Office and
        // the depot.
        String sender = MyApp.getTrackingManager().getCurrentSenderId();
        places.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppTestSupport.waitFor(() -> TrackerManager.getTrackerPlaces(sender).size() == 2);

        // deleted: gone from the list and from the tracker's places
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.delete_place));
        // Delete finishes the browse screen once the server has removed the place.
        AppTestSupport.waitFor(browse::isFinishing);
        assertNull(server.store.catalogItem("places", depotId));
        places.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Both the tracker table and the visible list must drop the deleted place on the next
        // refresh. That leaves only Office, whose id the tracker keeps as the string "9301".
        AppTestSupport.waitFor(() -> TrackerManager.getTrackerPlaces(sender).size() == 1 && !shownTexts(main).contains("Main depot"));
        assertEquals("9301", TrackerManager.getTrackerPlaces(sender).get(0).getPlaceId());
    }

    private static PlaceFragment fragmentOf(PlaceActivity activity) {
        // Same search as placeOf, but returns the fragment itself instead of its place.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof PlaceFragment) return (PlaceFragment) f;
        return null;
    }

    private static int eventRows(PlaceActivity activity) {
        // Each event shown adds one child to events_linear_layout, so the child count is the
        // number of events in the picked range.
        return ((android.widget.LinearLayout) activity.findViewById(R.id.events_linear_layout)).getChildCount();
    }

    @Test
    public void browseListsTheArrivalsAndDeparturesBetweenTheTwoDatesAndRefusesAStartAfterTheEnd() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        NavigationActivity main = signIn(AppTestSupport.newAccount("events@example.com"));
        long circleId = MyApp.getCurrentCircleId();
        long me = MyApp.getAccount().getId();
        server.seed("places", place(9311, circleId, "Yard", 55.70, 37.60, 80));
        // Four events around now: an arrival 2 s ago and a departure 1 s ago, an arrival three
        // days back, and a departure an hour ahead. The counts 2 and 3 below show the one ahead is
        // never listed.
        long now = System.currentTimeMillis();
        server.addPlaceEvent(9311, "{\"inside\": true, \"date\": " + (now - 2000) + ", \"userId\": " + me + "}");
        server.addPlaceEvent(9311, "{\"inside\": false, \"date\": " + (now - 1000) + ", \"userId\": " + me + "}");
        server.addPlaceEvent(9311, "{\"inside\": true, \"date\": " + (now - 3 * 86400000L) + ", \"userId\": " + me + "}");
        server.addPlaceEvent(9311, "{\"inside\": false, \"date\": " + (now + 3600000L) + ", \"userId\": " + me + "}");

        // browse opens on today's events so far: the arrival and the departure, with who it was
        PlaceActivity browse = Robolectric.buildActivity(PlaceActivity.class, PlaceActivity.getIntentForBrowse(main, "Yard", 9311)).setup().get();
        AppTestSupport.waitFor(() -> eventRows(browse) == 2);
        // Every event's userId is the signed-in account, so its name must appear next to the
        // events.
        assertTrue(shownTexts(browse).contains(MyApp.getAccount().getName()));
        // The first argument prints all shown texts if no row starts with the expected arrival
        // wording.
        assertTrue(shownTexts(browse).toString(), shownTexts(browse).stream().anyMatch(t -> t.startsWith("arrived at \"Yard\" at ")));

        // a start four days back takes in the older arrival too
        Calendar back = Calendar.getInstance();
        // Moving the start four days back takes in the arrival from three days back, raising the
        // rows from 2 to 3.
        back.add(Calendar.DAY_OF_MONTH, -4);
        pickDate(browse, R.id.date_control_from, back);
        AppTestSupport.waitFor(() -> eventRows(browse) == 3);

        // a start after the end is refused and the list stays
        Calendar later = Calendar.getInstance();
        // Two days ahead puts the start after the end. The picker refuses it with the
        // incorrect_time_before toast, and the three rows stay.
        later.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(browse, R.id.date_control_from, later);
        assertEquals(browse.getString(R.string.incorrect_time_before), ShadowToast.getTextOfLatestToast());
        assertEquals(3, eventRows(browse));
    }

    /** Opens the date picker of the button and sets the date. */
    private static void pickDate(Activity activity, int button, Calendar date) {
        activity.findViewById(button).performClick();
        // The click opens the picker, so the test polls until the latest dialog is a
        // DatePickerDialog that is showing.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, like Calendar.MONTH, so the values pass through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets the date take effect before the caller checks the
        // rows.
        AppTestSupport.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void theLoadedPlacesReplaceTheTrackersGeofenceTable() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        NavigationActivity main = signIn(AppTestSupport.newAccount("geofences@example.com"));
        long circleId = MyApp.getCurrentCircleId();
        String sender = MyApp.getTrackingManager().getCurrentSenderId();
        server.seed("places", place(9321, circleId, "Shop", 55.71, 37.62, 120));

        PlacesFragment places = openPlaces(main);
        places.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // One loaded place becomes one tracker place with id "9321", the place's latitude and
        // longitude, and its radius 120.
        AppTestSupport.waitFor(() -> TrackerManager.getTrackerPlaces(sender).size() == 1);
        TrackerPlace shop = TrackerManager.getTrackerPlaces(sender).get(0);
        assertEquals("9321", shop.getPlaceId());
        assertEquals(55.71, shop.getLat(), 1e-9);
        assertEquals(37.62, shop.getLon(), 1e-9);
        assertEquals(120, shop.getRadius());

        // a place added later joins on the next load, without doubling the first
        server.seed("places", place(9322, circleId, "Warehouse", 55.72, 37.63, 200));
        places.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppTestSupport.waitFor(() -> TrackerManager.getTrackerPlaces(sender).size() == 2);
        List<String> ids = new ArrayList<>();
        for (TrackerPlace p : TrackerManager.getTrackerPlaces(sender)) ids.add(p.getPlaceId());
        assertTrue(ids.toString(), ids.contains("9321") && ids.contains("9322"));
    }

    @Test
    public void aPlainMemberHasNoEditOrDeleteAndTheServerRefusesItsNewPlace() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("placeowner@example.com", "secret", "Owner");
        long me = server.createAccount("placemember@example.com", "secret", "Member");
        long circleId = server.circleOf(owner);
        // The member is added with false, so it is not an admin of the circle, as the hidden menu
        // items below confirm.
        server.addToCircle(circleId, me, false, 0);
        server.seed("places", place(9331, circleId, "Gate", 55.73, 37.64, 90));
        // The server issues the token directly, and it is wrapped as JAuthTokenData with its
        // refresh token and ttl for StartActivity.
        Store.Token t = server.issueToken(me);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivity.getIntentForAuthorizedRightNow(
                MyApp.getInstance(), new JAuthTokenData(t.token, t.refreshToken, t.ttl))).setup().get();
        Intent next = AppTestSupport.nextStartedActivity(start);
        // The current circle is set before NavigationActivity is built, so the screen opens on the
        // owner's circle, where this account is a plain member.
        MyApp.setCurrentCircleId(circleId);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> true);
        // A position of -1 means the drawer has no places item, so openPlaces cannot be used and
        // browse is built directly.
        assertEquals(-1, MyApp.getCurrentPlaceItemPosition());

        PlaceActivity browse = Robolectric.buildActivity(PlaceActivity.class, PlaceActivity.getIntentForBrowse(main, "Gate", 9331)).setup().get();
        AppTestSupport.waitFor(() -> placeOf(browse) != null);
        // The edit and delete items exist in the menu but must be hidden for a member.
        android.view.Menu menu = shadowOf(browse).getOptionsMenu();
        assertFalse(menu.findItem(R.id.edit_place).isVisible());
        assertFalse(menu.findItem(R.id.delete_place).isVisible());

        PlaceActivity create = Robolectric.buildActivity(PlaceActivity.class, PlaceActivity.getIntentForNew(main)).setup().get();
        ((EditText) create.findViewById(R.id.place_name_edit)).setText("Back door");
        create.findViewById(R.id.no_coordinate).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("marker_lat_lng", new LatLng(55.74, 37.65)).putExtra("marker_title", "Back street"));
        clickDone(create);
        // The server refuses the new place, so a dialog shows instead of the screen finishing, and
        // no "Back door" place ends up in the store.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(create.isFinishing());
        for (JsonObject p : server.store.catalogs.get("places")) assertFalse("Back door".equals(p.get("name").getAsString()));
    }
}
