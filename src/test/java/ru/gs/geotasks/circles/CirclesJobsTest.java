/*
 * Robolectric tests of circle switching from the drawer, renaming and aliasing a circle, a plain
 * member leaving a circle, and the screen shown for a blocked circle. Each test builds accounts
 * and circles on the stub REST server, signs in through AppTestSupport and sets MyApp's current
 * circle. It then drives NavigationActivity or CircleActivity and checks both the local JCircle
 * rows and the server's store. Two helpers fetch the drawer fragment and whatever fragment fills
 * the main container.
 */
package ru.gs.geotasks.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.about.AboutFragment;
import ru.gs.geotasks.circle.CircleActivity;
import ru.gs.geotasks.nav.BlockInformationFragment;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.nav.NavigationDrawerFragment;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.user.profile.ProfileFragment;
import ru.gs.geotasks.users.UsersFragment;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** Switching and managing circles, and the blocked-circle screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CirclesJobsTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }


    /**
     * The drawer fragment held in the navigation_drawer slot, whose click handlers the tests call
     * directly.
     */
    private static NavigationDrawerFragment drawer(NavigationActivity main) {
        return (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    /**
     * The fragment filling the main container, which is what a drawer choice replaces.
     */
    private static Fragment shown(NavigationActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void switchingTheCircleReloadsTheShownScreenAndTheCurrentCircleOpensItsScreen() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long owner = rest.createAccount("switch-owner@example.com", "secret", "Owner");
        long me = rest.createAccount("switch-me@example.com", "secret", "Switcher");
        // The owner's own circle, which the signed-in user joins as a second member.
        long other = rest.circleOf(owner);
        // an admin in both circles, so the drawer keeps its rows
        rest.addToCircle(other, me, true, 0);
        Intent next = AppTestSupport.signIn(rest, me);
        // Set after signIn and before the activity is built, so the main screen opens on the
        // user's own circle.
        MyApp.setCurrentCircleId(rest.circleOf(me));
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        // The users list title ends in ": 1" in the user's own circle, which has one member. In
        // the other circle, which has the owner too, it ends in ": 2".
        AppTestSupport.waitFor(() -> shown(main) instanceof UsersFragment && ((UsersFragment) shown(main)).getTitle().endsWith(": 1"));
        Fragment before = shown(main);

        drawer(main).onCircleClick(JCircle.getCircleById(other));
        // Advances the main looper by 200 ms, so that delayed work posted by the click runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        AppTestSupport.waitFor(() -> shown(main) instanceof UsersFragment && ((UsersFragment) shown(main)).getTitle().endsWith(": 2"));
        // The switch replaces the fragment with a new instance instead of reloading the old one.
        assertNotSame(before, shown(main));
        assertEquals(other, MyApp.getCurrentCircleId());

        // the current circle again opens the circle's screen
        drawer(main).onCircleClick(JCircle.getCircleById(other));
        // Clicking the circle that is already current starts CircleActivity instead of switching.
        assertEquals(CircleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOwnerRenamesTheCircleAndSetsItsAlias() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long me = rest.createAccount("rename@example.com", "secret", "Renamer");
        long circle = rest.circleOf(me);
        AppTestSupport.signIn(rest, me);
        MyApp.setCurrentCircleId(circle);
        // Built without an intent, the screen works on MyApp's current circle.
        CircleActivity screen = Robolectric.buildActivity(CircleActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.circle_internal_name_edit)).setText("Field team");
        screen.findViewById(R.id.circle_internal_name_save_btn).performClick();
        // The local row is checked first, and then the server's record.
        AppTestSupport.waitFor(() -> "Field team".equals(JCircle.getCircleById(circle).getInternalName()));
        // The server's record is read while holding the store's own lock.
        synchronized (rest.store) {
            assertEquals("Field team", rest.store.circles.get(circle).internalName);
        }

        ((EditText) screen.findViewById(R.id.circle_alias_edit)).setText("My crew");
        screen.findViewById(R.id.circle_alias_save_btn).performClick();
        AppTestSupport.waitFor(() -> "My crew".equals(JCircle.getCircleById(circle).getAlias()));
        // The alias is stored on the server per user, under this user, the kind "circle" and the
        // circle id.
        assertEquals("My crew", rest.store.alias(me, "circle", circle));
        // Once set, the alias becomes the screen's title.
        assertEquals("My crew", screen.getTitle().toString());
    }

    @Test
    public void aMemberCannotRenameTheCircleButLeavesIt() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long owner = rest.createAccount("leave-owner@example.com", "secret", "Owner");
        long me = rest.createAccount("leaver@example.com", "secret", "Leaver");
        long other = rest.circleOf(owner);
        rest.addToCircle(other, me, false, 0);
        AppTestSupport.signIn(rest, me);
        MyApp.setCurrentCircleId(other);
        CircleActivity screen = Robolectric.buildActivity(CircleActivity.class).setup().get();
        // As a non-admin member, the user sees the name field disabled and its save button gone.
        assertFalse(screen.findViewById(R.id.circle_internal_name_edit).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.circle_internal_name_save_btn).getVisibility());

        screen.findViewById(R.id.circle_leave_btn).performClick();
        // Confirms the leave dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppTestSupport.nextStartedActivity(screen);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // Only the leaving user is removed: the owner stays a member.
        assertFalse(rest.store.isMember(me, other));
        assertTrue(rest.store.isMember(owner, other));
        // the start screen reloads the circles and the main screen opens on the own circle
        Intent again = AppTestSupport.nextStartedActivity(Robolectric.buildActivity(StartActivity.class, next).setup().get());
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, again).setup().get();
        AppTestSupport.waitFor(() -> shown(main) instanceof UsersFragment);
        assertEquals(rest.circleOf(me), MyApp.getCurrentCircleId());
    }

    @Test
    public void aBlockedCircleShowsTheBlockScreenWithItsStatusButNotOnTheProfileOrAbout() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long me = rest.createAccount("blocked@example.com", "secret", "Blocked");
        long circle = rest.circleOf(me);
        // The message given here is the text the block screen must show. The block is lifted again
        // at the end of the test.
        rest.setCircleBlocked(circle, true, false, "The circle is blocked: the bill is unpaid");
        Intent next = AppTestSupport.signIn(rest, me);
        MyApp.setCurrentCircleId(circle);
        // signIn has already stored the circle locally with its blocked flag.
        assertTrue(JCircle.getCircleById(circle).isBlocked());

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> shown(main) instanceof BlockInformationFragment && "The circle is blocked: the bill is unpaid"
                .equals(((TextView) shown(main).getView().findViewById(R.id.block_description_text)).getText().toString()));
        // its logout is the menu's, no button of its own that nothing binds
        assertNull(shown(main).getView().findViewById(R.id.logout));

        // Menu positions 0, 8 and 3 lead here to the profile, About and the blocked circle's
        // screen in turn. The first two still open while the circle is blocked.
        drawer(main).onMenuItemClick(0);
        AppTestSupport.waitFor(() -> shown(main) instanceof ProfileFragment);
        drawer(main).onMenuItemClick(8);
        AppTestSupport.waitFor(() -> shown(main) instanceof AboutFragment);
        drawer(main).onMenuItemClick(3);
        AppTestSupport.waitFor(() -> shown(main) instanceof BlockInformationFragment);
        // Lifts the block on the server at the end.
        rest.setCircleBlocked(circle, false, false, null);
    }
}
