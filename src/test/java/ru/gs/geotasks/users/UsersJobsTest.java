/*
 * Robolectric tests of a circle's members against the stub REST server. Each test creates an owner
 * and a member, puts the member in the owner's circle, signs the owner in and drives the screens.
 * The tests check that the members list follows a position change made on the server, and that the
 * member card shows the member's data, opens the track and deletes the member after confirmation.
 * They also check that the edit screen makes the member an admin with an alias. Assertions read
 * the server's store and the app's own lists; the list is reached through MapListFragment's
 * private mItems field via reflection.
 */
package ru.gs.geotasks.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.user.UserEditActivity;
import ru.gs.geotasks.map.TrackMapActivity;
import ru.gs.geotasks.map.map_fragments.MapListFragment;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every test here runs on a device configuration 360dp wide and 1280dp high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class UsersJobsTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        // getDeclaredField does not search superclasses, which is why the caller names the class
        // that declares the field. mItems is looked up on MapListFragment, not on UsersFragment.
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static List<WrappedUser> items(UsersFragment users) throws Exception {
        return (List<WrappedUser>) field(users, MapListFragment.class, "mItems");
    }

    private static WrappedUser find(UsersFragment users, long id) throws Exception {
        // Gives back the listed member with that id, or null when the list does not hold it.
        for (WrappedUser u : items(users)) if (u.getUser().id == id) return u;
        return null;
    }

    /** The circle's members are listed and mapped, and a position pushed over the websocket moves one. */
    @Test
    public void membersAreListedAndAPushedPositionMovesOne() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner20@example.com", "secret", "Owner Twenty");
        long member = server.createAccount("member20@example.com", "secret", "Member Twenty");
        server.addToCircle(server.circleOf(owner), member, false, 0);
        // The member's starting position is 55.75, 37.61. The first check below expects exactly
        // this latitude.
        server.setPosition(member, 55.75, 37.61, System.currentTimeMillis(), "Moscow");
        Store.Token token = server.issueToken(owner);

        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(),
                new JAuthTokenData(token.token, token.refreshToken, token.ttl));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // The activity StartActivity started after sign-in is used as the main screen's intent.
        Intent next = AppTestSupport.nextStartedActivity(start);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();

        UsersFragment[] users = new UsersFragment[1];
        // Polls the main screen's fragments until a UsersFragment exists and its title ends with
        // ": 2", meaning the owner and the member are both counted.
        AppTestSupport.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof UsersFragment) users[0] = (UsersFragment) f;
            }
            return users[0] != null && users[0].getTitle().endsWith(": 2");
        });
        WrappedUser shown = find(users[0], member);
        assertEquals(55.75, shown.getUser().location.lat, 1e-6);
        // the screen shows the loaded list after the title counts it
        AppTestSupport.waitForTexts(main.getWindow().getDecorView(), true, t -> t.contains("Track"));

        // The member's position changes on the server only after the list has loaded, so the list
        // has to pick up the change while open.
        server.setPosition(member, 59.93, 30.31, System.currentTimeMillis(), "Saint Petersburg");
        AppTestSupport.waitFor(() -> {
            // find declares a checked Exception, which the lambda cannot throw. It is rethrown as
            // an AssertionError so the wait fails at once.
            try {
                return Math.abs(find(users[0], member).getUser().location.lat - 59.93) < 1e-6;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The longitude is checked only once the latitude has already moved to 59.93.
        assertEquals(30.31, find(users[0], member).getUser().location.lon, 1e-6);
    }


    /** One member's card shows the member's data and last position; an admin removes the member. */
    @Test
    public void memberCardShowsTheMemberAndRemovesItFromTheCircle() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner21@example.com", "secret", "Owner TwentyOne");
        long member = server.createAccount("member21@example.com", "secret", "Member TwentyOne");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        server.setPosition(member, 55.75, 37.61, System.currentTimeMillis(), "Red Square");
        // the card is opened from the main screen, which sets the current circle
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, owner)).setup();
        // The card needs the owner's circle as the current circle, so the test waits for the main
        // screen to set it.
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() == circle);

        UserActivity card = Robolectric.buildActivity(UserActivity.class,
                UserActivity.getIntent(MyApp.getInstance(), member)).setup().get();
        TextView name = card.findViewById(R.id.user_fragment_name);
        // The card loads asynchronously. The name is polled first, and email and last location are
        // read only after it appears.
        AppTestSupport.waitFor(() -> "Member TwentyOne".equals(name.getText().toString()));
        assertEquals("member21@example.com", ((TextView) card.findViewById(R.id.user_fragment_email)).getText().toString());
        assertFalse(((TextView) card.findViewById(R.id.user_fragment_last_location)).getText().toString().isEmpty());
        // a tap on the card's map opens the member's track (passing over the release notes the main screen opened)
        android.view.View map = card.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Taps the centre of the card's map fragment view, which must start TrackMapActivity.
        AppTestSupport.tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        AppTestSupport.started(card, TrackMapActivity.class);

        // clickMenuItem gives true when the card handled the delete item, which should open a
        // confirmation dialog.
        assertTrue(shadowOf(card).clickMenuItem(R.id.delete_user));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming with the positive button should remove the member on the server and finish
        // the card.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(card::isFinishing);
        assertFalse(server.store.isMember(member, circle));
    }

    /** An admin makes a member an admin of the circle and gives the member an alias through the edit screen. */
    @Test
    public void editScreenChangesTheMembersRoleAndAlias() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner21e@example.com", "secret", "Owner Edit");
        long member = server.createAccount("member21e@example.com", "secret", "Member Edit");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, owner)).setup();
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() == circle);

        UserActivity card = Robolectric.buildActivity(UserActivity.class,
                UserActivity.getIntent(MyApp.getInstance(), member)).setup().get();
        TextView name = card.findViewById(R.id.user_fragment_name);
        AppTestSupport.waitFor(() -> "Member Edit".equals(name.getText().toString()));
        assertTrue(shadowOf(card).clickMenuItem(R.id.edit_user));
        // The edit screen is started for a result, so its intent comes from the started-for-result
        // queue.
        Intent editIntent = shadowOf(card).getNextStartedActivityForResult().intent;
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, editIntent).setup().get();
        android.widget.CheckBox admin = edit.findViewById(R.id.user_edit_admin);
        // For the owner viewing a plain member, the admin box is shown and starts unchecked.
        assertTrue(admin.isShown());
        assertFalse(admin.isChecked());
        admin.setChecked(true);
        ((TextView) edit.findViewById(R.id.user_edit_alias)).setText("Deputy");
        edit.findViewById(R.id.user_edit_save).performClick();
        AppTestSupport.waitFor(edit::isFinishing);

        // Saving must finish the edit screen with RESULT_OK and reach both the server and the
        // app's local user table.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(server.store.member(circle, member).admin);
        // The server keeps the alias per viewer: here it is stored under the owner, the kind
        // "user" and the member's id.
        assertEquals("Deputy", server.store.alias(owner, "user", member));
        assertEquals("Deputy", ru.gs.geotasks.tables.JUser.getUserById(member).getName());
    }
}
