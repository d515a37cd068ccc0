/*
 * Robolectric tests of the circle chat, run against the stub REST server and the stub XMPP chat
 * server that AppTestSupport provides. Each test creates an owner and a member of the owner's
 * circle and signs the owner in with the drawer preselected. It waits until a ChatFragment exists
 * and the action bar has a subtitle. A second Smack client then logs in as the member and joins
 * the room named circleId@roomService. Through that client a test can speak in the room, or
 * collect what the app sends into a queue. Every connection the tests open is kept in a list and
 * disconnected after each test, before the app state is cleared.
 */
package ru.gs.geotasks.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.chat.views.impl.ChatFragment;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;
import ru.gs.stubs.chat.ChatServer;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/**
 * The circle chat against the XMPP replacement (Vysper), from the app's start. TLS is the JDK's in the tests
 * (robolectric.properties: Robolectric's Conscrypt trusts only its own authorities), so the JVM trusts the chat
 * server's certificate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ChatJobsTest {

    /**
     * Every connection joinAs opens, failed attempts included, so that clearApp can disconnect all
     * of them.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    @After
    public void clearApp() {
        // The member clients leave first, so no connection from this test is still open in the
        // room when the next test begins.
        for (XMPPTCPConnection c : others) c.disconnect();
        AppTestSupport.clearApp();
    }

    /** Signs the user in from the app's start with the drawer on the chat row; the chat fragment once connected. */
    private static ChatFragment openChat(RestServer server, long userId) {
        // Written with commit before the activity is built, so the value is already stored when
        // setup runs.
        MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 3).commit();
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, userId)).setup().get();
        // A one-element array, because the lambda passed to waitFor can only capture effectively
        // final locals but has to hand the fragment back out.
        ChatFragment[] chat = new ChatFragment[1];
        AppTestSupport.waitFor(() -> {
            // All fragments are rescanned on each poll, because the chat fragment may be added
            // after setup returns. The last ChatFragment in the list wins.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChatFragment) chat[0] = (ChatFragment) f;
            }
            // Requires both the fragment and a non-null subtitle. A fragment alone would return
            // before the connection that the subtitle signals.
            return chat[0] != null && main.getSupportActionBar().getSubtitle() != null;
        });
        return chat[0];
    }

    /**
     * Another member's own client in the circle's room, as the app names it; its messages go to the queue. Vysper
     * now and then sends a second XML declaration on a stream restart, which ends that connection: a new one is tried.
     */
    private MultiUserChat joinAs(RestServer server, long userId, long circleId, BlockingQueue<Message> received)
            throws Exception {
        ChatServer chat = AppTestSupport.chat();
        // The account's uuid is used both as the XMPP login name and as the nickname in the room.
        String uuid = server.store.accounts.get(userId).uuid;
        // There is no loop bound. The loop ends by returning the room, or by rethrowing the
        // failure of the third attempt.
        for (int attempt = 1; ; attempt++) {
            // SecurityMode.ifpossible uses TLS when the server offers it without requiring it, and
            // the host name is checked with the JDK's default verifier.
            XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                    .setServiceName(chat.getService()).setHost(chat.getHost()).setPort(chat.getPort())
                    .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
            // Recorded before connect, so clearApp also disconnects attempts that failed partway.
            others.add(connection);
            try {
                connection.connect();
                // The password is a fresh access token issued by the REST stub for this user.
                connection.login(uuid, server.issueToken(userId).token);
                MultiUserChat room = MultiUserChatManager.getInstanceFor(connection)
                        .getMultiUserChat(circleId + "@" + chat.getRoomService());
                // The listener is added before join, so no message the room delivers after joining
                // is missed.
                room.addMessageListener(received::add);
                room.join(uuid);
                return room;
            } catch (Exception e) {
                // A failed attempt is closed before the next try. The third failure is rethrown so
                // that the test fails with the real cause.
                connection.disconnect();
                if (attempt == 3) throw e;
            }
        }
    }

    /** The texts the chat list shows, bottom (newest) first. */
    private static List<String> shownTexts(ChatFragment chat) {
        // Only attached children are read, so rows scrolled out of the list contribute no texts.
        RecyclerView list = chat.getView().findViewById(R.id.chat_recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) AppTestSupport.collectTexts(list.getChildAt(i), texts, true);
        return texts;
    }

    private static String uuid(RestServer server, long userId) {
        return server.store.accounts.get(userId).uuid;
    }

    /** Joining the circle's room shows its history with a divider per day and the new-messages divider. */
    @Test
    public void joiningShowsTheRoomHistoryWithDayAndNewMessagesDividers() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner-chat1@example.com", "secret", "Owner Chat");
        long member = server.createAccount("member-chat1@example.com", "secret", "Member Chat");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        // Yesterday is 86,400,000 ms ago and today is one minute ago, so the two history messages
        // fall under different day dividers.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        long today = System.currentTimeMillis() - 60 * 1000L;
        ChatServer chat = AppTestSupport.chat();
        // The arguments are room, author uuid, message id, body and timestamp. The body is the
        // JSON with a message field that the app shows.
        chat.addHistory(String.valueOf(circle), uuid(server, member), "h1", "{\"message\":\"Plan for the week\"}", yesterday);
        chat.addHistory(String.valueOf(circle), uuid(server, member), "h2", "{\"message\":\"Done with the first\"}", today);

        ChatFragment fragment = openChat(server, owner);
        AppTestSupport.waitFor(() -> shownTexts(fragment).contains("Done with the first"));

        List<String> texts = shownTexts(fragment);
        // The day labels come from the app's own ChatMessage formatting, so the expected strings
        // match whatever format and locale the app uses.
        String todayText = new ChatMessage(today).getDayText();
        String yesterdayText = new ChatMessage(yesterday).getDayText();
        // newest first: today's message under its day, then yesterday's under the new-messages divider and its day
        List<String> order = new ArrayList<>();
        // Keeps only the five texts whose order is checked, dropping names, times and anything
        // else in the rows.
        for (String t : texts) {
            if (t.equals("Done with the first") || t.equals("Plan for the week") || t.equals(todayText)
                    || t.equals(yesterdayText) || t.equals("2 new messages")) order.add(t);
        }
        // Read newest first: today's message, then its day, then yesterday's message, then the
        // divider counting both as new, then yesterday's day.
        assertEquals(List.of("Done with the first", todayText, "Plan for the week", "2 new messages", yesterdayText), order);
        // Both history messages are also stored locally, once each.
        assertEquals(2, ChatMessage.listAll(ChatMessage.class).size());
    }

    /** A sent message shows as sending, then as sent when the room echoes it; the member gets it. */
    @Test
    public void aSentMessageIsShownSendingThenSentWhenTheRoomEchoesIt() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner-chat2@example.com", "secret", "Owner Chat");
        long member = server.createAccount("member-chat2@example.com", "secret", "Member Chat");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // The member joins before the owner opens the chat, so it is already in the room when the
        // message goes out.
        joinAs(server, member, circle, received);

        ChatFragment fragment = openChat(server, owner);
        ((EditText) fragment.getView().findViewById(R.id.chat_message_edit_text)).setText("On my way");
        fragment.getView().findViewById(R.id.chat_send_button).performClick();

        // laid out at once, before the main looper runs the room's echo
        RecyclerView list = fragment.getView().findViewById(R.id.chat_recycler_view);
        // Measures and lays out the list at its current size, so the row of the new message is
        // attached and readable before anything idles the main looper.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertTrue(shownTexts(fragment).contains("On my way"));
        View progress = fragment.getView().findViewById(R.id.chat_progress_sending_message);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Waits until exactly one stored message has status "1", and then until the sending
        // indicator is gone.
        AppTestSupport.waitFor(() -> ChatMessage.find(ChatMessage.class, "MESSAGE_STATUS = ?", "1").size() == 1);
        AppTestSupport.waitFor(() -> fragment.getView().findViewById(R.id.chat_progress_sending_message).getVisibility() == View.GONE);
        Message got = received.poll(10, TimeUnit.SECONDS);
        assertTrue(got.getBody().contains("On my way"));
        // The id of the stanza the member received equals the id of the locally stored message.
        assertEquals(ChatMessage.listAll(ChatMessage.class).get(0).getId(), got.getStanzaId());
        // The sender's address ends in the owner's uuid, the nickname the app joins the room with.
        assertTrue(got.getFrom().endsWith("/" + uuid(server, owner)));
    }

    /** A message another member sends while the chat is open is shown under the member's name. */
    @Test
    public void aMessageFromAnotherMemberIsShownWhileTheChatIsOpen() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner-chat3@example.com", "secret", "Owner Chat");
        long member = server.createAccount("member-chat3@example.com", "secret", "Member Three");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);

        ChatFragment fragment = openChat(server, owner);
        // The member joins after the chat is open, so its message arrives live rather than as room
        // history.
        MultiUserChat room = joinAs(server, member, circle, new LinkedBlockingQueue<>());
        // The body uses the same JSON form as the app's own messages, with the text under message.
        room.sendMessage("{\"message\":\"Meet at noon\"}");

        AppTestSupport.waitFor(() -> shownTexts(fragment).contains("Meet at noon"));
        assertTrue(shownTexts(fragment).contains("Member Three"));
        List<ChatMessage> stored = ChatMessage.listAll(ChatMessage.class);
        assertEquals(1, stored.size());
        // The stored message keeps the member's uuid as its author, which the row resolves to the
        // member's display name.
        assertEquals(uuid(server, member), stored.get(0).getAuthorUuid());
    }

    /** When the network goes and comes back (network_changed), the chat reconnects and gets messages again. */
    @Test
    public void theChatReconnectsWhenTheNetworkComesBack() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner-chat5@example.com", "secret", "Owner Chat");
        long member = server.createAccount("member-chat5@example.com", "secret", "Member Five");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        ChatFragment fragment = openChat(server, owner);
        NavigationActivity main = (NavigationActivity) fragment.getActivity();
        ConnectivityManager connectivity = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be restored when the network comes back.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // A null active network reads as offline. The receiver is called directly with the
        // connectivity action instead of through a system broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new SystemNetworkChangeReceiver().onReceive(MyApp.getInstance(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // While offline, the title changes to connection_waiting.
        AppTestSupport.waitFor(() -> main.getString(R.string.connection_waiting).equals(main.getSupportActionBar().getTitle()));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        new SystemNetworkChangeReceiver().onReceive(MyApp.getInstance(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Reconnection is seen as the chat title coming back together with a subtitle.
        AppTestSupport.waitFor(() -> main.getSupportActionBar().getSubtitle() != null
                && main.getString(R.string.chat_title).equals(main.getSupportActionBar().getTitle()));

        // The member joins only after the reconnect, so its message can only reach the app over
        // the new connection.
        MultiUserChat room = joinAs(server, member, circle, new LinkedBlockingQueue<>());
        room.sendMessage("{\"message\":\"Back online?\"}");
        AppTestSupport.waitFor(() -> shownTexts(fragment).contains("Back online?"));
    }

    /** A file picked for the chat goes up through v2/fileload and v2/chat/files, and is sent with a point. */
    @Test
    public void aPickedFileAndAPointAreSentWithTheMessage() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner-chat4@example.com", "secret", "Owner Chat");
        long member = server.createAccount("member-chat4@example.com", "secret", "Member Chat");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        joinAs(server, member, circle, received);
        File picked = new File(MyApp.getInstance().getCacheDir(), "notes.txt");
        Files.write(picked.toPath(), "meeting notes".getBytes(StandardCharsets.UTF_8));

        ChatFragment fragment = openChat(server, owner);
        // the results of the file picker and of the map point picker, as the system hands them back
        fragment.onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        fragment.onActivityResult(16, Activity.RESULT_OK, new Intent().putExtra("marker_title", "Red Square")
                .putExtra("marker_zoom", 15).putExtra("marker_lat_lng", new LatLng(55.7539, 37.6208)));
        ((EditText) fragment.getView().findViewById(R.id.chat_message_edit_text)).setText("Here");
        fragment.getView().findViewById(R.id.chat_send_button).performClick();

        AppTestSupport.waitFor(() -> !received.isEmpty());
        // The member receives a JSON body with files and coordinates arrays besides the text.
        JsonObject body = JsonParser.parseString(received.poll().getBody()).getAsJsonObject();
        JsonObject file = body.getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("notes.txt", file.get("name").getAsString());
        // The file entry's id names a chatFiles record on the server, and that record's uuid names
        // the upload whose bytes are compared with what was written.
        JsonObject registered = server.store.get("chatFiles", file.get("id").getAsLong());
        assertEquals("meeting notes", new String(server.store.upload(registered.get("uuid").getAsString()).bytes,
                StandardCharsets.UTF_8));
        JsonObject point = body.getAsJsonArray("coordinates").get(0).getAsJsonObject();
        assertEquals("Red Square", point.get("address").getAsString());
        AppTestSupport.waitFor(() -> shownTexts(fragment).contains("notes.txt"));
        // the point is drawn in the message's row, a cell of its gallery
        RecyclerView list = fragment.getView().findViewById(R.id.chat_recycler_view);
        // findViewById returns null for rows without a location layout, so the loop keeps the
        // first row that has one.
        ViewGroup points = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (points == null) points = list.getChildAt(i).findViewById(R.id.location_layout_in_chat_item);
        }
        // One picked point gives one cell in that row's point gallery.
        assertEquals(1, points.getChildCount());
    }

    /** The chat of a task sends a reference to it, which the message shows and which opens the task. */
    @Test
    public void theChatOfATaskSendsAReferenceThatOpensTheTask() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long owner = server.createAccount("owner-chat6@example.com", "secret", "Owner Chat");
        long member = server.createAccount("member-chat6@example.com", "secret", "Member Chat");
        long circle = server.circleOf(owner);
        server.addToCircle(circle, member, false, 0);
        // A task type in the circle, so the inserted task can refer to it by typeId 9601.
        server.seed("types", "[{id: 9601, circleId: " + circle + ", name: 'Repair'}]");
        // insert returns the stored record with its assigned id, which the test reads back as the
        // task id.
        long taskId = server.store.insert("issues", JsonParser.parseString("{circleId: " + circle + ", userId: " + owner
                + ", assignedUserId: " + owner + ", typeId: 9601, text: 'Fix the door', createDate: " + System.currentTimeMillis() + "}")
                .getAsJsonObject()).get("id").getAsLong();
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        joinAs(server, member, circle, received);
        // the user's tasks (drawer row 5 for a circle's admin) are loaded and kept, as the chat of a task finds them
        MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 5).commit();
        Store.Token token = server.issueToken(owner);
        // A full start through StartActivity with a token issued for the owner, followed by the
        // main screen, which loads the user's tasks.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivity.getIntentForAuthorizedRightNow(
                MyApp.getInstance(), new JAuthTokenData(token.token, token.refreshToken, token.ttl))).setup().get();
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup();
        // Waits until the task is in the local JIssue table, where the chat of a task looks it up.
        AppTestSupport.waitFor(() -> !JIssue.find(JIssue.class, "ID = ?", String.valueOf(taskId)).isEmpty());

        // The chat is opened for the task id, and its fragment sits in R.id.container.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.newIntent(MyApp.getInstance(), taskId))
                .setup().get();
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waits for both the connection subtitle and the attachments counter, which shows once the
        // task is attached to the draft.
        AppTestSupport.waitFor(() -> chat.getSupportActionBar().getSubtitle() != null
                && fragment.getView().findViewById(R.id.chat_attachments_amount).isShown());
        ((EditText) fragment.getView().findViewById(R.id.chat_message_edit_text)).setText("About this one");
        fragment.getView().findViewById(R.id.chat_send_button).performClick();

        AppTestSupport.waitFor(() -> !received.isEmpty());
        JsonObject body = JsonParser.parseString(received.poll().getBody()).getAsJsonObject();
        // The reference travels as the task id in the issues array of the body.
        assertEquals(taskId, body.getAsJsonArray("issues").get(0).getAsLong());
        // For example, a task id of 42 is shown as "Task #42".
        String reference = "Task #" + taskId;
        AppTestSupport.waitFor(() -> shownTexts(fragment).contains(reference));
        RecyclerView list = fragment.getView().findViewById(R.id.chat_recycler_view);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i).findViewById(R.id.item_text);
            // The clickable row is the parent of the matching item_text. If several rows match,
            // the last one wins.
            if (item != null && reference.equals(((android.widget.TextView) item).getText().toString())) row = (View) item.getParent();
        }
        row.performClick();
        Intent opened = AppTestSupport.nextStartedActivity(chat);
        assertEquals(IssueBrowseActivity.getIntent(chat, taskId).getComponent(), opened.getComponent());
        // getLongExtra returns the default 0 when the extra is missing, so this also checks that
        // the extra is present.
        assertEquals(taskId, opened.getLongExtra("issue_id", 0));
    }
}
