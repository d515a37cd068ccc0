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
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.users.UsersFragment;
import ru.gs.stubs.contacts.ContactsProvider;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class InvitesJobsTest {

    @After
    public void clearApp() {
        MyApp.clearData();
    }

    /** Signs the user in from the app's start, as a sign-in screen hands its token over; the main screen's intent. */
    static Intent signIn(RestServer server, long userId) {
        Store.Token token = server.issueToken(userId);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(),
                new JAuthTokenData(token.token, token.refreshToken, token.ttl));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        return AppTestSupport.nextStartedActivity(start);
    }

    /** The main screen of the signed-in owner, with its users list loaded. */
    private static UsersFragment usersOf(NavigationActivity main) {
        UsersFragment[] users = new UsersFragment[1];
        AppTestSupport.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof UsersFragment) users[0] = (UsersFragment) f;
            }
            return users[0] != null && users[0].getTitle().contains(": ");
        });
        return users[0];
    }

    /** The shown views of this id under the root, optionally only those whose text is this. */
    static List<View> views(View root, int id, String text) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id && root.isShown()
                && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString())))
            found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id, text));
        }
        return found;
    }

    /** A button of this id and text under the root, once the list has drawn it. */
    static View button(View root, int id, String text) {
        View[] found = new View[1];
        AppTestSupport.waitFor(() -> {
            List<View> list = views(root, id, text);
            return (found[0] = list.isEmpty() ? null : list.get(0)) != null;
        });
        return found[0];
    }

    /** The next intent started for this activity class, passing over others (the release notes the main screen opens). */
    static Intent started(android.content.ContextWrapper from, Class<?> activity) {
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    private static JsonObject onlyInvite(RestServer server, long circleId) {
        JsonObject found = null;
        synchronized (server.store) {
            for (JsonObject invite : server.store.table("invites").values()) {
                if (invite.get("circleId").getAsLong() == circleId) {
                    assertTrue("one invite to the circle", found == null);
                    found = invite;
                }
            }
        }
        assertNotNull(found);
        return found;
    }

    private static void allowLinks(RestServer server, long circleId) {
        server.seed("circleSettings", "{\"circleId\":" + circleId + ",\"invites\":{\"owner\":\"2\",\"admin\":\"2\",\"user\":\"0\"}}");
    }

    /** Job 22: a public link is created and shared from the users list, then cancelled there. */
    @Test
    public void publicLinkIsCreatedSharedAndCancelled() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner22@example.com", "secret", "Owner TwentyTwo");
        long circle = server.circleOf(owner);
        allowLinks(server, circle);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, signIn(server, owner)).setup().get();
        UsersFragment users = usersOf(main);

        button(users.getView(), R.id.createLinkBtn, main.getString(R.string.create_public_link)).performClick();
        Intent chooser = AppTestSupport.nextStartedActivity(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        JsonObject invite = onlyInvite(server, circle);
        assertTrue(invite.get("isPublic").getAsBoolean());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("/invite/" + invite.get("id").getAsLong()));

        // the new link is listed among the sent invites, with its cancel button
        button(users.getView(), R.id.cancel, null).performClick();
        AppTestSupport.waitFor(() -> views(users.getView(), R.id.cancel, null).isEmpty());
        assertEquals("canceled", invite.get("status").getAsString());
    }

    /** Job 22: a private invite goes to a phone contact picked from the contacts and its link is copied. */
    @Test
    public void privateInviteGoesToAContactAndItsLinkIsCopied() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner22p@example.com", "secret", "Owner Private");
        long circle = server.circleOf(owner);
        allowLinks(server, circle);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .addPhone("Friend Twentytwo", "+79990002222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .addEmail("Another Friend", "another22@example.com", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, signIn(server, owner)).setup().get();
        UsersFragment users = usersOf(main);

        button(users.getView(), R.id.createLinkBtn, main.getString(R.string.invite_user)).performClick();
        Intent choice = started(main, ContactChoiceActivity.class);
        ContactChoiceActivity contacts = Robolectric.buildActivity(ContactChoiceActivity.class, choice).setup().get();
        View row = button(contacts.getWindow().getDecorView(), R.id.contactName, "Friend Twentytwo");
        ((View) row.getParent()).performClick();

        Intent sent = started(contacts, InviteSendActivity.class);
        assertTrue(contacts.isFinishing());
        JsonObject invite = onlyInvite(server, circle);
        assertFalse(invite.get("isPublic").getAsBoolean());
        assertEquals("+79990002222", invite.get("phone").getAsString());
        assertEquals("Friend Twentytwo", invite.get("invitedName").getAsString());

        InviteSendActivity send = Robolectric.buildActivity(InviteSendActivity.class, sent).setup().get();
        assertEquals(main.getString(R.string.you_invite_user, "Friend Twentytwo", "Owner Private"),
                ((TextView) send.findViewById(R.id.invite_text)).getText().toString());
        String link = ((TextView) send.findViewById(R.id.link_text)).getText().toString();
        assertTrue(link, link.endsWith("/invite/" + invite.get("id").getAsLong()));
        send.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) send.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
