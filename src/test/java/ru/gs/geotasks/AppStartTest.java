/*
 * Checks where StartActivity sends the user from a cold start under Robolectric. With no account
 * it hands over to the tour. With a freshly issued token it loads the account and its circle, then
 * opens NavigationActivity. When the server no longer knows the token it falls back to the tour
 * with the stored data gone. Each test builds its own account on the shared local servers through
 * AppTestSupport, and clearApp runs after each test so the next one starts empty.
 */
package ru.gs.geotasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.welcome.TourActivity;
import ru.gs.stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The app's process ends between tests: what it keeps in memory goes with its data. */
    @After
    public void clearApp() {
        // Runs after failing tests too, so a pending retry or loader from one test cannot write an
        // account into the next.
        AppTestSupport.clearApp();
    }

    @Test
    public void withoutAccountTheTourOpens() {
        // The started intent is read right after setup() without idling the looper, so the
        // redirect must be issued during the lifecycle calls themselves.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void signedInStartLoadsTheAccountAndOpensTheMainScreen() throws Exception {
        // newAccount also points the app's server settings at the local servers, so every network
        // call below goes to them.
        JAuthTokenData token = AppTestSupport.newAccount("start@example.com");
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();

        // Unlike the first test, this start does network work first, so nextStartedActivity idles
        // the main looper for up to 20 s until the hand-off appears.
        Intent next = AppTestSupport.nextStartedActivity(start);
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("start@example.com", MyApp.getAccount().getEmail());
        // The test expects exactly one circle stored locally before the main screen opens.
        assertEquals(1, JCircle.listAll(JCircle.class).size());

        // GPS on, location by network off
        LocationManager location = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The provider states are set before NavigationActivity is built, so the screen sees GPS
        // on and network off from its start.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        // the users list comes over the network
        List<String> shown = AppTestSupport.waitForTexts(main.getWindow().getDecorView(), true, t -> t.contains("Test User"));
        // the drawer's rows, for the owner (an admin) of the circle, and the selected row's screen
        List<String> rows = new ArrayList<>();
        // Collected with onlyShown false because the drawer may be closed and its rows hidden; the
        // fragment is found by its container id.
        AppTestSupport.collectTexts(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), rows, false);
        for (int title : new int[]{R.string.title_users, R.string.chat_title}) {
            // The rows list is the failure message, so a failure shows what the drawer did
            // contain.
            assertTrue(rows.toString(), rows.contains(main.getString(title)));
        }
        // the map's notice asks for the missing one
        assertTrue(shown.toString(), shown.contains("Turn on location by network for a more accurate track."));
    }

    @Test
    public void unauthorizedStartReturnsToTheTourWithDataCleared() throws Exception {
        // A full sign-in stores an account and its circle first, which the second start must then
        // discard.
        JAuthTokenData token = AppTestSupport.newAccount("revoked@example.com");
        Intent signIn = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token);
        AppTestSupport.nextStartedActivity(Robolectric.buildActivity(StartActivity.class, signIn).setup().get());
        assertNotNull(MyApp.getAccount());
        // the server forgets the session: the token and its refresh token answer 401
        RestServer server = AppTestSupport.rest();
        // The removal is done under the store's lock, since the map is shared with the running
        // server.
        synchronized (server.store) {
            server.store.tokens.values().removeIf(t -> t.token.equals(token.token));
        }

        // No intent this time, so the start relies on the stored account, whose token the server
        // now rejects.
        Robolectric.buildActivity(StartActivity.class).setup();
        // The tour is started from the application context after asynchronous work, so the wait
        // polls the application's shadow rather than the activity's.
        Intent next = AppTestSupport.nextStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());
        // Both the account and the local circles are gone, so the rejection clears the user's
        // data, not only the token.
        assertEquals(null, MyApp.getAccount());
        assertEquals(0, JCircle.listAll(JCircle.class).size());
    }
}
