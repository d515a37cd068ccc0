/*
 * Receives a GCM push that the wakeful receiver hands over, turns its extras into a message, and
 * lets GcmNotificationMapHandler merge it into per-item notification data. showNotification then
 * either posts a system notification built entirely from GcmNotificationData getters, or sends a
 * local broadcast when the push concerns the issue currently being browsed. That issue is read
 * from default preferences under "in_issue_browse". onHandleIntent must always end with
 * completeWakefulIntent so the wake lock taken by GcmBroadcastReceiver is released, including
 * after a failed parse.
 */
package ru.gs.geotasks.GCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONObject;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.settings.NotificationSettingsActivity;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial
 * wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Extras keys: "text" carries the title, "sound" the sound reference, and "meta" a JSON string
     * parsed into a JSONObject.
     */
    private static final String NOTIFICATION_TITLE_KEY = "text";
    private static final String NOTIFICATION_SOUND_KEY = "sound";
    private static final String NOTIFICATION_MESSAGE_KEY = "meta";

    /**
     * IntentService requires a name, which is used for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Cancels every notification this app has posted, then also drops the handler's stored data
     * for all events so it matches the now-empty tray.
     */
    public static void clearPushNotifications(NotificationManager notificationManager) {
        notificationManager.cancelAll();
        GcmNotificationMapHandler.removeDataAboutAllEvents();
    }

    public static void showNotification(Context context, GcmNotificationData notificationData) {
        // Suppression only applies to issue data whose id equals the issue being browsed; the
        // listener of this local broadcast gets no extras.
        if(notificationData.isIssueData() && isPushAboutBrowsingIssue(notificationData)) {
            Intent intent = new Intent("push_for_current_issue_was_received");
            LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
        } else {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            PendingIntent intent = notificationData.getNotificationContentIntent(context);
            PendingIntent deleteIntent = notificationData.getNotificationDeleteIntent(context);

            // Issue notifications get high priority and all others default priority; the lights
            // blink green, 1000 ms on and 1000 ms off.
            mBuilder.setContentTitle(notificationData.getTitle(context))
                    .setLargeIcon(notificationData.getUserBitmap(context))
                    .setStyle(notificationData.getNotificationStyle())
                    .setContentText(notificationData.getText())
                    .setSubText(notificationData.getSubTitle())
                    .setLights(Color.GREEN, 1000, 1000)
                    .setSmallIcon(notificationData.getSmallIconResource())
                    .setColor(notificationData.getColorResource(context))
                    .setNumber(notificationData.getCount())
                    .setPriority(notificationData.isIssueData()? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
            ;

            // Either PendingIntent is null when the data type matched no known kind, so each is
            // attached only when present.
            if(intent != null) {
                mBuilder.setContentIntent(intent);
            }

            if(deleteIntent != null) {
                mBuilder.setDeleteIntent(deleteIntent);
            }

            if(notificationData.getSoundUri() != null) {
                mBuilder.setSound(notificationData.getSoundUri());
            }

            // Android vibration patterns start with an off delay, so this waits 300 ms, vibrates
            // 600 ms, pauses 300 ms and vibrates 600 ms; an empty array gives no vibration.
            if (NotificationSettingsActivity.isVibrationEnabled()) {
                mBuilder.setVibrate(new long[]{300, 600, 300, 600});
            } else {
                mBuilder.setVibrate(new long[]{});
            }

            // Action buttons are added only when the data holds a single message.
            notificationData.setUpNotificationActions(context, mBuilder);

            // Posting again with the same notification id replaces the earlier notification, so
            // merged data updates the existing entry instead of adding a new one.
            mNotificationManager.notify(notificationData.getNotificationId(), mBuilder.build());
        }
    }

    /**
     * The preference defaults to -1, so with no stored value only an issue id of -1 would match.
     */
    private static boolean isPushAboutBrowsingIssue(GcmNotificationData notificationData) {
        return notificationData.getIssueId() == MyApp.getInstance().getDefaultPreferences().getLong("in_issue_browse", -1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no extras nothing is shown, but the wake lock is still released below.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                Log.d(toString(), extras.getString(NOTIFICATION_TITLE_KEY));
                String sound = "" + extras.getString(NOTIFICATION_SOUND_KEY);
                Log.d(toString(), sound);
                GcmNotificationMessage notification = new GcmNotificationMessage(this, extras.getString(NOTIFICATION_TITLE_KEY),
                        sound == null ? null : Uri.parse(sound),
                        new JSONObject(extras.getString(NOTIFICATION_MESSAGE_KEY)));
                // A null result means nothing is to be displayed for this push.
                GcmNotificationData notificationData = GcmNotificationMapHandler.handleMessage(notification);
                if(notificationData != null) {
                    showNotification(MyApp.getInstance(), notificationData);
                }
            } catch (Exception e) {
                // Catching every exception, such as a malformed JSON body, lets execution reach
                // completeWakefulIntent instead of leaving the wake lock held.
                Exc.format(e);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
