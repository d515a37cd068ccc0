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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PushJobsTest {

    @After
    public void clearApp() {
        GcmNotificationMapHandler.removeDataAboutAllEvents();
        GcmNotificationMapHandler.removeDataAboutCircleDelete();
        MyApp.clearData();
    }

    private static void signIn(String email) throws Exception {
        JAuthTokenData token = AppTestSupport.newAccount(email);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        AppTestSupport.nextStartedActivity(start);
    }

    /** A push as the host delivers it: a broadcast to the receiver, which hands it to the service. */
    private static Notification push(String text, String meta, int expectedId) {
        Application app = MyApp.getInstance();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(app, GcmBroadcastReceiver.class)
                .putExtra("text", text).putExtra("sound", "content://settings/system/notification_sound")
                .putExtra("meta", meta);
        app.sendBroadcast(gcm);
        AppTestSupport.waitFor(() -> true);
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
            assertNotNull("the receiver started no GcmIntentService", service);
        } while (service.getComponent() == null || !GcmIntentService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(expectedId);
        assertNotNull("no notification " + expectedId + " " + MyApp.getExcList(), shown);
        return shown;
    }

    /** The click (or action) as the system sends it: the pending broadcast to GcmNotificationsEventReceiver. */
    private static Intent click(PendingIntent pending) {
        Intent sent = shadowOf(pending).getSavedIntent();
        assertEquals(GcmNotificationsEventReceiver.class.getName(), sent.getComponent().getClassName());
        new GcmNotificationsEventReceiver().onReceive(MyApp.getInstance(), sent);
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
        push("Ann\nAnd now?\nTask 1",
                "{notificationType:comment, userId:" + me + ", commentId:6, issueId:7, circleId:" + circle + "}", 10);
        push("Ann\nOther\nTask 2",
                "{notificationType:comment, userId:" + me + ", commentId:8, issueId:9, circleId:" + circle + "}", 11);
        NotificationManager nm = (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getNotification(10).number);
        // a single comment's answer action opens the comment screen
        Notification.Action answer = shadowOf(nm).getNotification(11).actions[0];
        Intent opened = click(answer.actionIntent);
        assertEquals(IssueCommentsMediaActivity.class.getName(), opened.getComponent().getClassName());

        // chat: the main screen on the chat's row
        Notification chat = push("Ann\nHello", "{notificationType:chat, userId:" + me + ", circleId:" + circle + "}", 30);
        opened = click(chat.contentIntent);
        assertEquals(NavigationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", -1));

        // place, invite, request and a deleted circle each have their ids
        push("Ann\nCame to Office", "{notificationType:placesEventIn, userId:" + me + ", placeId:3, circleId:" + circle + "}", 20);
        Notification invite = push("Bob\nInvites you", "{notificationType:invite, userId:" + me + ", inviteId:4, kind:in}", 40);
        opened = click(invite.contentIntent);
        assertEquals(NavigationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", -1));
        assertNull(shadowOf(nm).getNotification(40));
        push("Bob\nAccepted", "{notificationType:request, userId:" + me + ", requestId:6, kind:out, status:accepted}", 50);
        Notification deleted = push("The circle was deleted", "{notificationType:deleteCircle, userId:" + me + ", circleId:" + circle + "}", 61);
        opened = click(deleted.contentIntent);
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
    }
}
