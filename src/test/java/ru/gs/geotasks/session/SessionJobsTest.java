/*
 * Checks how StartActivity uses a stored session: a signed-in account restarts into the navigation
 * screen, and an expired token is renewed through the refresh token before the start goes on. A
 * refresh that fails clears the account and opens the tour. Each test signs in through signIn,
 * changes the stored JCurrentUser and the stub server, then launches StartActivity with no extras.
 * clearApp runs after every test so that no account or server state reaches the next one.
 */
package ru.gs.geotasks.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.welcome.TourActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Compared with the class name of the started intent's component, so it must match the main
     * screen's fully qualified name exactly.
     */
    private static final String MAIN = "ru.gs.geotasks.nav.NavigationActivity";

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /**
     * Creates the account on the stub server and starts StartActivity with the intent for a user
     * authorized just now. It asserts that the main screen came next, so each test begins with a
     * stored, signed-in account, and it returns the token so the test can expire it.
     */
    private static JAuthTokenData signIn(String email) throws Exception {
        JAuthTokenData token = AppTestSupport.newAccount(email);
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token)).setup().get();
        assertEquals(MAIN, AppTestSupport.nextStartedActivity(start).getComponent().getClassName());
        return token;
    }

    /** The app's launcher, started again with no extras, as after the process was ended. */
    private static Intent restart() {
        // Built without an intent, so StartActivity can decide only from what was stored.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return AppTestSupport.nextStartedActivity(start);
    }

    @Test
    public void storedAccountRestartsIntoTheMainScreen() throws Exception {
        signIn("stored@example.com");
        assertEquals(MAIN, restart().getComponent().getClassName());
        assertEquals("stored@example.com", MyApp.getAccount().getEmail());
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheCall() throws Exception {
        JAuthTokenData token = signIn("expired@example.com");
        // the token's time has run out, on the app's clock and on the server's
        AppTestSupport.rest().expireToken(token.token);
        JCurrentUser account = MyApp.getAccount();
        // An update time of zero makes the stored token look expired to the app, while expireToken
        // above expires it on the server as well.
        account.tokenUpdateDate = 0;
        account.save();

        assertEquals(MAIN, restart().getComponent().getClassName());
        // New access and refresh tokens and a fresh update time together show that the refresh ran
        // and its result was saved.
        assertNotEquals(token.token, MyApp.getAccount().getToken());
        assertNotEquals(token.refreshToken, MyApp.getAccount().refreshToken);
        assertTrue(MyApp.getAccount().tokenUpdateDate > 0);
    }

    @Test
    public void unauthorizedThatRefreshCannotMendClearsDataAndReturnsToTheTour() throws Exception {
        JAuthTokenData token = signIn("gone@example.com");
        AppTestSupport.rest().expireToken(token.token);
        JCurrentUser account = MyApp.getAccount();
        account.tokenUpdateDate = 0;
        // The stub server does not know this refresh token, so the refresh fails and the
        // unauthorized answer cannot be mended.
        account.refreshToken = "unknown";
        account.save();

        // restart() is not used here, because the tour is started from the call's thread and the
        // intent has to be polled for.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] tour = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        AppTestSupport.waitFor(() -> (tour[0] = shadowOf(MyApp.getInstance()).getNextStartedActivity()) != null);
        assertEquals(TourActivity.class.getName(), tour[0].getComponent().getClassName());
        assertNull(MyApp.getAccount());
        // the start screen's own error reaches it after the tour was started from the call's thread
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
