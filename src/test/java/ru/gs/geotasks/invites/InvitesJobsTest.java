/*
 * Robolectric tests of invites and requests between users: public and private invite links,
 * outgoing and incoming join requests, and opening an invite link as a new or signed-in user. Each
 * test points the app at the stub RestServer, creates accounts, and may seed a circle's invite
 * rights. It signs in to NavigationActivity and then builds each following screen from the intent
 * its predecessor started. views searches a view tree for shown views by id and, optionally, by
 * text, and button polls that search until a list has drawn a match. Server-side effects are
 * checked directly in the server's store, with reads of its tables done while holding the store's
 * lock.
 */
package ru.gs.geotasks.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.contactsWindow.ContactChoiceActivity;
import ru.gs.geotasks.invite.InviteSendActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.users.UsersFragment;
import ru.gs.stubs.contacts.ContactsProvider;
import ru.gs.stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class InvitesJobsTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }


    /** The main screen of the signed-in owner, with its users list loaded. */
    private static UsersFragment usersOf(NavigationActivity main) {
        // A one-element holder lets the polling lambda return the fragment; if several
        // UsersFragments exist, the last one found is kept.
        UsersFragment[] users = new UsersFragment[1];
        AppTestSupport.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof UsersFragment) users[0] = (UsersFragment) f;
            }
            // A title containing ": " is taken as the sign that the users list has loaded.
            return users[0] != null && users[0].getTitle().contains(": ");
        });
        return users[0];
    }

    /** The shown views of this id under the root, optionally only those whose text is this. */
    static List<View> views(View root, int id, String text) {
        List<View> found = new ArrayList<>();
        // A view matches on id and visibility; when text is given, only a TextView with exactly
        // that text matches, so other views never do.
        if (root.getId() == id && root.isShown()
                && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString())))
            found.add(root);
        if (root instanceof ViewGroup) {
            // Recurses into every child, so matches come back in depth-first order with a parent
            // before its children.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id, text));
        }
        return found;
    }

    /** A button of this id and text under the root, once the list has drawn it. */
    static View button(View root, int id, String text) {
        View[] found = new View[1];
        AppTestSupport.waitFor(() -> {
            List<View> list = views(root, id, text);
            // The assignment stores the first match in tree order, and the wait ends once it is
            // non-null.
            return (found[0] = list.isEmpty() ? null : list.get(0)) != null;
        });
        return found[0];
    }

    private static JsonObject onlyInvite(RestServer server, long circleId) {
        JsonObject found = null;
        // The table is read while holding the store's lock, the same lock every other store read
        // here takes.
        synchronized (server.store) {
            for (JsonObject invite : server.store.table("invites").values()) {
                if (invite.get("circleId").getAsLong() == circleId) {
                    // A second invite to the same circle fails the test.
                    assertTrue("one invite to the circle", found == null);
                    found = invite;
                }
            }
        }
        assertNotNull(found);
        return found;
    }

    private static void allowLinks(RestServer server, long circleId) {
        // Seeds invite rights of "2" for owner and admin and "0" for user, the values under which
        // the users list offers the public link button.
        server.seed("circleSettings", "{\"circleId\":" + circleId + ",\"invites\":{\"owner\":\"2\",\"admin\":\"2\",\"user\":\"0\"}}");
    }

    /** A public link is created and shared from the users list, then cancelled there. */
    @Test
    public void publicLinkIsCreatedSharedAndCancelled() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner22@example.com", "secret", "Owner TwentyTwo");
        long circle = server.circleOf(owner);
        allowLinks(server, circle);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, owner)).setup().get();
        UsersFragment users = usersOf(main);

        // The create-link id is shared with the invite-user button, so the button's text decides
        // which action is pressed.
        button(users.getView(), R.id.createLinkBtn, main.getString(R.string.create_public_link)).performClick();
        // Sharing the new link opens a chooser, and the link text is read from the intent wrapped
        // inside it.
        Intent chooser = AppTestSupport.started(main, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        JsonObject invite = onlyInvite(server, circle);
        assertTrue(invite.get("isPublic").getAsBoolean());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must end with the path of the invite the server just stored.
        assertTrue(text, text.endsWith("/invite/" + invite.get("id").getAsLong()));

        // the new link is listed among the sent invites, with its cancel button
        button(users.getView(), R.id.cancel, null).performClick();
        // The button disappears once the list is drawn again without the cancelled invite.
        AppTestSupport.waitFor(() -> views(users.getView(), R.id.cancel, null).isEmpty());
        assertEquals("canceled", invite.get("status").getAsString());
    }

    /** Links are offered only to a role the circle's settings give all invite rights (the owner, an admin too, only moderates). */
    @Test
    public void noLinksWithoutFullInviteRights() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner22r@example.com", "secret", "Owner Rights");
        long circle = server.circleOf(owner);
        // Rights of "1" for owner and admin, unlike "2" in allowLinks, must hide the link button.
        server.seed("circleSettings", "{\"circleId\":" + circle + ",\"invites\":{\"owner\":\"1\",\"admin\":\"1\",\"user\":\"0\"}}");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, owner)).setup().get();
        UsersFragment users = usersOf(main);
        // Waits for the owner's own row first, so that the empty check below does not pass just
        // because the list has not drawn yet.
        button(users.getView(), R.id.name, "Owner Rights");
        assertTrue(views(users.getView(), R.id.createLinkBtn, null).isEmpty());
    }

    /** A private invite goes to a phone contact picked from the contacts and its link is copied. */
    @Test
    public void privateInviteGoesToAContactAndItsLinkIsCopied() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner22p@example.com", "secret", "Owner Private");
        long circle = server.circleOf(owner);
        allowLinks(server, circle);
        // A stub contacts provider holds one contact with a phone and another with only an email.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .addPhone("Friend Twentytwo", "+79990002222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .addEmail("Another Friend", "another22@example.com", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        // Without this permission the contact list would not be read.
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, owner)).setup().get();
        UsersFragment users = usersOf(main);

        // With invite_user text, the shared button starts a private invite through the contact
        // picker rather than a public link.
        button(users.getView(), R.id.createLinkBtn, main.getString(R.string.invite_user)).performClick();
        Intent choice = AppTestSupport.started(main, ContactChoiceActivity.class);
        ContactChoiceActivity contacts = Robolectric.buildActivity(ContactChoiceActivity.class, choice).setup().get();
        View row = button(contacts.getWindow().getDecorView(), R.id.contactName, "Friend Twentytwo");
        ((View) row.getParent()).performClick();

        Intent sent = AppTestSupport.started(contacts, InviteSendActivity.class);
        // The picker finishes once it has started the send screen.
        assertTrue(contacts.isFinishing());
        JsonObject invite = onlyInvite(server, circle);
        assertFalse(invite.get("isPublic").getAsBoolean());
        // The private invite must carry the picked contact's phone and name.
        assertEquals("+79990002222", invite.get("phone").getAsString());
        assertEquals("Friend Twentytwo", invite.get("invitedName").getAsString());

        InviteSendActivity send = Robolectric.buildActivity(InviteSendActivity.class, sent).setup().get();
        assertEquals(main.getString(R.string.you_invite_user, "Friend Twentytwo", "Owner Private"),
                ((TextView) send.findViewById(R.id.invite_text)).getText().toString());
        String link = ((TextView) send.findViewById(R.id.link_text)).getText().toString();
        assertTrue(link, link.endsWith("/invite/" + invite.get("id").getAsLong()));
        // Copying puts the shown link in the clipboard's primary clip, checked item by item below.
        send.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) send.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** An outgoing request is made to a contact's phone, listed with the earlier one, and cancelled. */
    @Test
    public void outgoingRequestsAreListedCreatedAndCancelled() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long me = server.createAccount("asker23@example.com", "secret", "Asker TwentyThree");
        // Unlike server.createAccount, the store call gives the account a phone, and its id is
        // read from the returned record.
        long earlier = server.store.createAccount("earlier23@example.com", "secret", "+79990002301", "Earlier Host").id;
        // This phone matches the contact added below, so picking that contact reaches this
        // account.
        server.store.createAccount("host23@example.com", "secret", "+79990002302", "Circle Host");
        // A request made before sign-in must already be listed when the screen opens.
        AppTestSupport.post(server, me, "/v2/users/requests", "{\"requestedId\": " + earlier + "}");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .addPhone("Host By Phone", "+79990002302", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, me)).setup();
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() > 0);

        ru.gs.geotasks.invite.outgoingRequests.OutgoingRequestsActivity requests = Robolectric.buildActivity(
                ru.gs.geotasks.invite.outgoingRequests.OutgoingRequestsActivity.class).setup().get();
        View root = requests.getWindow().getDecorView();
        // Waits until the earlier request is drawn before starting a new one.
        button(root, R.id.inviteText, "Earlier Host");
        requests.findViewById(R.id.select_contact_btn).performClick();
        Intent choice = AppTestSupport.started(requests, ContactChoiceActivity.class);
        ContactChoiceActivity contacts = Robolectric.buildActivity(ContactChoiceActivity.class, choice).setup().get();
        ((View) button(contacts.getWindow().getDecorView(), R.id.contactName, "Host By Phone").getParent()).performClick();

        InviteSendActivity sent = Robolectric.buildActivity(InviteSendActivity.class, AppTestSupport.started(contacts, InviteSendActivity.class)).setup().get();
        assertEquals(requests.getString(R.string.you_made_request_to_user, "Circle Host"),
                ((TextView) sent.findViewById(R.id.invite_text)).getText().toString());
        // A request has no link to share, so the link block stays hidden.
        assertFalse(sent.findViewById(R.id.link_layout).isShown());
        // The picker's result is passed back by hand so the requests list reloads with the new
        // request.
        shadowOf(requests).receiveResult(choice, android.app.Activity.RESULT_OK, null);
        View row = button(root, R.id.inviteText, "Circle Host");

        View item = (View) row.getParent();
        while (views(item, R.id.reject, null).isEmpty()) item = (View) item.getParent();
        views(item, R.id.reject, null).get(0).performClick();
        // the list is drawn again without the cancelled request and with the earlier one
        AppTestSupport.waitFor(() -> views(root, R.id.inviteText, "Circle Host").isEmpty()
                && !views(root, R.id.inviteText, "Earlier Host").isEmpty());
        synchronized (server.store) {
            for (JsonObject r : server.store.table("requests").values()) {
                if (r.get("requesterId").getAsLong() == me)
                    assertEquals(r.get("requestedId").getAsLong() == earlier ? "new" : "canceled", r.get("status").getAsString());
            }
        }
    }

    /** An incoming request is accepted into the circle chosen among those where the user may accept. */
    @Test
    public void incomingRequestIsAcceptedIntoTheChosenCircle() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long me = server.createAccount("host23i@example.com", "secret", "Host Incoming");
        long other = server.createAccount("other23i@example.com", "secret", "Other Owner");
        long asker = server.createAccount("asker23i@example.com", "secret", "Asker Incoming");
        long mine = server.circleOf(me), shared = server.circleOf(other);
        // Adds me to the other user's circle, where the settings below let an admin accept.
        server.addToCircle(shared, me, true, 0);
        // in my own circle the owner may not accept; in the other one an admin may
        server.seed("circleSettings", "{\"circleId\":" + mine + ",\"invites\":{\"owner\":\"0\",\"admin\":\"0\",\"user\":\"0\"}}");
        server.seed("circleSettings", "{\"circleId\":" + shared + ",\"invites\":{\"owner\":\"2\",\"admin\":\"2\",\"user\":\"0\"}}");
        // The asker's request targets me, and its server id opens the accept screen.
        long request = AppTestSupport.post(server, asker, "/v2/users/requests", "{\"requestedId\": " + me + "}").get("id").getAsLong();
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, me)).setup();
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() > 0);

        ru.gs.geotasks.invite.acceptRequest.IncomingRequestAcceptActivity accept = Robolectric.buildActivity(
                ru.gs.geotasks.invite.acceptRequest.IncomingRequestAcceptActivity.class,
                ru.gs.geotasks.invite.acceptRequest.IncomingRequestAcceptActivity.Companion.getIntent(MyApp.getInstance(), request))
                .setup().get();
        View root = accept.getWindow().getDecorView();
        // My own circle is listed with a no-rights suffix because its settings give me no accept
        // right.
        button(root, R.id.circleName, "Host Incoming (" + accept.getString(R.string.no_rights) + ")");
        View name = button(root, R.id.circleName, "Other Owner");
        ((ViewGroup) name.getParent()).findViewById(R.id.accept).performClick();
        AppTestSupport.waitFor(accept::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(accept).getResultCode());
        assertTrue(server.store.isMember(asker, shared));
        // Acceptance adds the asker only to the chosen circle.
        assertFalse(server.store.isMember(asker, mine));
        assertEquals("accepted", server.store.get("requests", request).get("status").getAsString());
    }

    /**
     * The screens of the invite link are children of one ViewAnimator; in these tests child 0
     * offers enter or accept, 1 is the conflict, 2 the progress view and 4 the inviter's own link.
     */
    private static android.widget.ViewAnimator screens(android.app.Activity link) {
        return link.findViewById(R.id.activity_deep_link_view_animator);
    }

    /** The invite screen for this id, once it has left its progress view. */
    private static ru.gs.geotasks.invite.InviteDataHandlingActivity openLink(long inviteId) {
        ru.gs.geotasks.invite.InviteDataHandlingActivity link = Robolectric.buildActivity(
                ru.gs.geotasks.invite.InviteDataHandlingActivity.class,
                ru.gs.geotasks.invite.InviteDataHandlingActivity.Companion.getIntent(MyApp.getInstance(), inviteId)).setup().get();
        // Any child other than 2, the progress view, means the invite has loaded.
        AppTestSupport.waitFor(() -> screens(link).getDisplayedChild() != 2);
        return link;
    }

    /** A new user opens a public link, goes on to sign in, and the start that follows accepts the invite. */
    @Test
    public void newUserOpensALinkAndTheNextStartAcceptsIt() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner24@example.com", "secret", "Owner TwentyFour");
        long circle = server.circleOf(owner);
        long invite = AppTestSupport.post(server, owner, "/v2/users/invites", "{\"isPublic\": true, \"circleId\": " + circle + "}").get("id").getAsLong();

        ru.gs.geotasks.invite.InviteDataHandlingActivity link = openLink(invite);
        assertEquals(0, screens(link).getDisplayedChild());
        assertEquals("Invite to the circle \"Owner TwentyFour\"", ((TextView) link.findViewById(R.id.invite_message)).getText().toString());
        android.widget.Button enter = link.findViewById(R.id.enter);
        assertEquals(link.getString(R.string.enter), enter.getText().toString());
        enter.performClick();
        // A user who is not signed in is sent from enter to the tour screen first.
        assertEquals(ru.gs.geotasks.welcome.TourActivity.class.getName(), AppTestSupport.started(link, ru.gs.geotasks.welcome.TourActivity.class).getComponent().getClassName());

        // the sign-in screen hands the new account's token to the start
        long newcomer = server.createAccount("newcomer24@example.com", "secret", "Newcomer");
        // Signing in after the link was opened makes the start accept the pending invite.
        AppTestSupport.signIn(server, newcomer);
        assertTrue(server.store.isMember(newcomer, circle));
        // The stored invite data is cleared once the invite has been used.
        assertEquals(null, MyApp.getInviteData());
        assertTrue(MyApp.getAccount().getCircles().stream().anyMatch(c -> c.circleId == circle));
    }

    /** A signed-in user accepts a public link at once; the start then reloads the catalogs. */
    @Test
    public void signedInUserAcceptsALink() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner24a@example.com", "secret", "Owner Accept");
        long me = server.createAccount("me24a@example.com", "secret", "Me Accept");
        long circle = server.circleOf(owner);
        long invite = AppTestSupport.post(server, owner, "/v2/users/invites", "{\"isPublic\": true, \"circleId\": " + circle + "}").get("id").getAsLong();
        AppTestSupport.signIn(server, me);

        ru.gs.geotasks.invite.InviteDataHandlingActivity link = openLink(invite);
        assertEquals(0, screens(link).getDisplayedChild());
        android.widget.Button accept = link.findViewById(R.id.enter);
        // For a signed-in user, the same button reads accept instead of enter.
        assertEquals(link.getString(R.string.accept), accept.getText().toString());
        accept.performClick();
        Intent start = AppTestSupport.started(link, StartActivity.class);
        // After accepting, the start is asked to reload the catalogs, so the new circle's data is
        // fetched.
        assertTrue(start.getBooleanExtra(StartActivity.KEY_NECESSARY_TO_UPDATE_CATALOGS, false));
        assertTrue(server.store.isMember(me, circle));
        assertEquals(null, MyApp.getInviteData());
    }

    /** The inviter's own link offers to share it again; another phone's invite is a conflict that sends a request instead. */
    @Test
    public void ownLinkIsSharedAndAConflictSendsARequest() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long me = server.createAccount("me24c@example.com", "secret", "Me Conflict");
        long other = server.createAccount("other24c@example.com", "secret", "Other Inviter");
        // My public invite to my own circle opens the own-link screen below.
        long mine = AppTestSupport.post(server, me, "/v2/users/invites", "{\"isPublic\": true, \"circleId\": " + server.circleOf(me) + "}").get("id").getAsLong();
        // A private invite bound to a phone, opened by me, gives the conflict screen.
        long forPhone = AppTestSupport.post(server, other, "/v2/users/invites", "{\"isPublic\": false, \"phone\": \"+79990002403\", \"circleId\": "
                + server.circleOf(other) + "}").get("id").getAsLong();
        AppTestSupport.signIn(server, me);

        ru.gs.geotasks.invite.InviteDataHandlingActivity own = openLink(mine);
        // Child 4 is shown when the link belongs to the signed-in inviter.
        assertEquals(4, screens(own).getDisplayedChild());
        assertEquals(own.getString(R.string.click_on_my_public_link_desc_title, "Me Conflict"),
                ((TextView) own.findViewById(R.id.click_on_my_link_desc_title)).getText().toString());
        own.findViewById(R.id.click_on_my_link_btn).performClick();
        // Sharing again starts a chooser whose wrapped text ends with this invite's path.
        Intent chooser = AppTestSupport.nextStartedActivity(own);
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/invite/" + mine));
        // Leaves the own-link screen before the next link is opened.
        own.onBackPressed();

        ru.gs.geotasks.invite.InviteDataHandlingActivity conflict = openLink(forPhone);
        assertEquals(1, screens(conflict).getDisplayedChild());
        // The conflict text names the phone the invite was bound to.
        assertEquals(conflict.getString(R.string.invite_conflict_desc_phone_null, "+79990002403"),
                ((TextView) conflict.findViewById(R.id.invite_conflict_description)).getText().toString());
        conflict.findViewById(R.id.request_to_user).performClick();
        // Sending the request hands control back to StartActivity.
        AppTestSupport.started(conflict, StartActivity.class);
        assertFalse(server.store.isMember(me, server.circleOf(other)));
        synchronized (server.store) {
            // findFirst().get() throws if no request from me exists, which also fails the test.
            JsonObject request = server.store.table("requests").values().stream()
                    .filter(r -> r.get("requesterId").getAsLong() == me).findFirst().get();
            assertEquals(other, request.get("requestedId").getAsLong());
        }
    }
}
