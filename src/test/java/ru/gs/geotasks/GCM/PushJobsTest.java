/*
 * Drives the app's push handling end to end under Robolectric. Each push goes out as a GCM
 * broadcast to GcmBroadcastReceiver, the GcmIntentService it starts is built and run directly, and
 * the notification is read back by id from the shadow NotificationManager. A click is replayed by
 * handing the pending intent's saved broadcast to GcmNotificationsEventReceiver and reading which
 * screen it started. The tests cover push registration at sign-in, grouping of comments per task,
 * a task update's status actions, and where each push type leads.
 */
package ru.gs.geotasks.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.issues.IssuesActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PushJobsTest {

    @After
    public void clearApp() {
        // The handler's stored event and deleted-circle data are removed explicitly, before the
        // app data that clearApp clears.
        GcmNotificationMapHandler.removeDataAboutAllEvents();
        GcmNotificationMapHandler.removeDataAboutCircleDelete();
        AppTestSupport.clearApp();
    }

    /**
     * Stops once StartActivity has started its next screen, without building that screen; the
     * start alone is enough for push registration.
     */
    private static void signIn(String email) throws Exception {
        JAuthTokenData token = AppTestSupport.newAccount(email);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        AppTestSupport.nextStartedActivity(start);
    }

    /** A push as the host delivers it: a broadcast to the receiver, which hands it to the service. */
    private static Notification push(String text, String meta, int expectedId) {
        Application app = MyApp.getInstance();
        // text carries its lines separated by newlines, and meta is the string the service reads
        // the push's type and ids from.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(app, GcmBroadcastReceiver.class)
                .putExtra("text", text).putExtra("sound", "content://settings/system/notification_sound")
                .putExtra("meta", meta);
        app.sendBroadcast(gcm);
        // waitFor with a true condition just idles the main looper once, so the broadcast reaches
        // the receiver.
        AppTestSupport.waitFor(() -> true);
        Intent service;
        do {
            // Each poll removes one started service; others are skipped until GcmIntentService
            // turns up, and an empty queue fails the test.
            service = shadowOf(app).getNextStartedService();
            assertNotNull("the receiver started no GcmIntentService", service);
        } while (service.getComponent() == null || !GcmIntentService.class.getName().equals(service.getComponent().getClassName()));
        // onHandleIntent is called directly, so the work runs on the test thread and the
        // notification exists when it returns.
        Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(expectedId);
        // getExcList goes in the message, so a failure shows what the app recorded there.
        assertNotNull("no notification " + expectedId + " " + MyApp.getExcList(), shown);
        return shown;
    }

    /** The click (or action) as the system sends it: the pending broadcast to GcmNotificationsEventReceiver. */
    private static Intent click(PendingIntent pending) {
        // getSavedIntent is the intent the pending broadcast would deliver; the click is the
        // receiver's onReceive called by hand with it.
        Intent sent = shadowOf(pending).getSavedIntent();
        assertEquals(GcmNotificationsEventReceiver.class.getName(), sent.getComponent().getClassName());
        new GcmNotificationsEventReceiver().onReceive(MyApp.getInstance(), sent);
        // The receiver starts its screen through the application, so the application's shadow
        // records it; null means no screen was started.
        return shadowOf(MyApp.getInstance()).getNextStartedActivity();
    }

    @Test
    public void startRegistersForPushAndPushesShowGroupedNotificationsThatOpenTheirScreens() throws Exception {
        signIn("push@example.com");
        RestServer server = AppTestSupport.rest();
        // the GCM id is stored and registered on the server
        String regId = MyApp.getInstance().getDefaultPreferences().getString(GcmManager.PROPERTY_REG_ID, "");
        assertTrue(MyApp.getInstance().getDefaultPreferences().getBoolean("registered_for_push", false));
        assertTrue(server.store.devices.toString(), server.store.devices.toString().contains(regId));

        long circle = MyApp.getCurrentCircleId();
        long me = MyApp.getAccount().getId();

        // comments on a task: one notification per task, counting its messages
        Notification comment = push("Ann\nLooks good\nTask 1",
                "{notificationType:comment, userId:" + me + ", commentId:5, issueId:7, circleId:" + circle + "}", 10);
        // Two comments on issue 7 share notification 10, and the comment on issue 9 gets 11, so
        // the id follows the task.
        push("Ann\nAnd now?\nTask 1",
                "{notificationType:comment, userId:" + me + ", commentId:6, issueId:7, circleId:" + circle + "}", 10);
        push("Ann\nOther\nTask 2",
                "{notificationType:comment, userId:" + me + ", commentId:8, issueId:9, circleId:" + circle + "}", 11);
        NotificationManager nm = (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // number is 2 because both pushes on issue 7 went into notification 10.
        assertEquals(2, shadowOf(nm).getNotification(10).number);
        // a single comment's answer action opens the comment screen
        Notification.Action answer = shadowOf(nm).getNotification(11).actions[0];
        // The single-comment notification's first action answers the comment.
        Intent opened = click(answer.actionIntent);
        assertEquals(IssueCommentsMediaActivity.class.getName(), opened.getComponent().getClassName());

        // chat: the main screen on the chat's row
        Notification chat = push("Ann\nHello", "{notificationType:chat, userId:" + me + ", circleId:" + circle + "}", 30);
        // The chat click stores the drawer row as selected_position, which the test expects to be
        // 3.
        opened = click(chat.contentIntent);
        assertEquals(NavigationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", -1));

        // place, invite, request and a deleted circle each have their ids
        push("Ann\nCame to Office", "{notificationType:placesEventIn, userId:" + me + ", placeId:3, circleId:" + circle + "}", 20);
        // An incoming invite's click opens the main screen at position 0 and removes notification
        // 40.
        Notification invite = push("Bob\nInvites you", "{notificationType:invite, userId:" + me + ", inviteId:4, kind:in}", 40);
        opened = click(invite.contentIntent);
        assertEquals(NavigationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", -1));
        assertNull(shadowOf(nm).getNotification(40));
        // A request push only has to produce notification 50; its click is not checked.
        push("Bob\nAccepted", "{notificationType:request, userId:" + me + ", requestId:6, kind:out, status:accepted}", 50);
        Notification deleted = push("The circle was deleted", "{notificationType:deleteCircle, userId:" + me + ", circleId:" + circle + "}", 61);
        opened = click(deleted.contentIntent);
        // A deleted circle sends the user back through StartActivity, not to the main screen.
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Signed in and on the main screen, which sets the current circle; what it opened on its own is dropped. */
    private static void signInToMain(String email) throws Exception {
        JAuthTokenData token = AppTestSupport.newAccount(email);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Building NavigationActivity sets the current circle, which the pushes below put in their
        // circleId.
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup();
        AppTestSupport.waitFor(() -> true);
        // Drains every screen started so far, so the first intent click reads is the one the click
        // opened.
        while (shadowOf(MyApp.getInstance()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** The opened screen carries every extra of the intent that the screen's own factory makes. */
    private static void assertCarries(Intent expected, Intent opened) {
        assertEquals(expected.getComponent().getClassName(), opened.getComponent().getClassName());
        Bundle extras = expected.getExtras();
        // Only the expected intent's extras are compared, so the opened one may carry more; the
        // expected intent must have extras.
        for (String key : extras.keySet()) {
            assertEquals(key, extras.get(key), opened.getExtras().get(key));
        }
    }

    @Test
    public void aTaskPushOpensTheTaskAndItsStatusActionsOpenTheStatusChangeScreen() throws Exception {
        signInToMain("taskpush@example.com");
        RestServer server = AppTestSupport.rest();
        long circle = MyApp.getCurrentCircleId();
        long me = MyApp.getAccount().getId();
        // the circle's status actions from status 9401, stored by the catalog sync
        server.seed("statusActions", "[{id: 9411, circleId: " + circle + ", statusId: 9401, statusToId: 9402, action: 'Take', isPositive: true},"
                + " {id: 9412, circleId: " + circle + ", statusId: 9401, statusToId: 9403, action: 'Refuse', isPositive: false}]");
        // Pulls the seeded actions into the app before the push arrives.
        MyApp.loadMandatoryCatalogs();
        // The task is inserted straight into the server store, assigned to this user and in status
        // 9401, so the two seeded actions apply to it.
        JsonObject task = server.store.insert("issues", JsonParser.parseString("{circleId: " + circle + ", userId: " + me
                + ", assignedUserId: " + me + ", statusId: 9401, text: 'Fix the door', createDate: " + System.currentTimeMillis() + "}").getAsJsonObject());
        long taskId = task.get("id").getAsLong();
        Application app = MyApp.getInstance();

        Notification update = push("Ann\nChanged the task\nFix the door",
                "{notificationType:update, userId:" + me + ", issueId:" + taskId + ", circleId:" + circle + "}", 10);
        // the refusing action first, then the positive one, each to its own status
        assertEquals("Refuse", update.actions[0].title.toString());
        assertEquals("Take", update.actions[1].title.toString());
        // Take leads to 9402 and Refuse to 9403; each opened screen must carry what the factory
        // puts for that pair of statuses.
        Intent opened = click(update.actions[1].actionIntent);
        assertCarries(IssueCommentsMediaActivity.getIntentForNotificationStatusChange(app, taskId, 9401, 9402), opened);
        // Acting removes the notification, yet its other pending intents still work below.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
        opened = click(update.actions[0].actionIntent);
        assertCarries(IssueCommentsMediaActivity.getIntentForNotificationStatusChange(app, taskId, 9401, 9403), opened);

        // the click opens the task
        opened = click(update.contentIntent);
        // The content click opens IssueBrowseActivity with the same extras its own factory puts.
        assertCarries(IssueBrowseActivity.getIntent(app, taskId), opened);
    }

    @Test
    public void aCommentOpensItsTaskAtTheCommentADeletedTaskTheListAndALeftCircleReloadsTheCatalogs() throws Exception {
        signInToMain("taskpush2@example.com");
        long circle = MyApp.getCurrentCircleId();
        long me = MyApp.getAccount().getId();

        // Issue 3 is not on the server; the click still opens it, with commentId 12 carried as
        // COMMENT_ID.
        Notification comment = push("Ann\nLooks good\nTask 3",
                "{notificationType:comment, userId:" + me + ", commentId:12, issueId:3, circleId:" + circle + "}", 10);
        // the task is gone from the server
        Notification deleted = push("Ann\nDeleted the task\nTask 4",
                "{notificationType:delete, userId:" + me + ", issueId:4, circleId:" + circle + "}", 11);
        // a push from a circle the user is no longer in
        Notification foreign = push("Ann\nLooks good\nTask 5",
                "{notificationType:comment, userId:" + me + ", commentId:13, issueId:5, circleId:" + (circle + 100000) + "}", 12);

        Intent opened = click(comment.contentIntent);
        assertCarries(IssueBrowseActivity.getIntent(MyApp.getInstance(), 3), opened);
        assertEquals(12L, opened.getLongExtra(IssueBrowseActivity.COMMENT_ID, 0));
        // a deleted task offers no status change and opens the task list
        assertNull(deleted.actions);
        opened = click(deleted.contentIntent);
        assertEquals(IssuesActivity.class.getName(), opened.getComponent().getClassName());
        // the left circle's push loads the catalogs again
        opened = click(foreign.contentIntent);
        // The foreign circle's click restarts StartActivity for a catalogs update, and the current
        // circle stays the user's own.
        assertCarries(StartActivity.getIntentForCatalogsUpdate(MyApp.getInstance()), opened);
        assertEquals(circle, MyApp.getCurrentCircleId());
    }
}
