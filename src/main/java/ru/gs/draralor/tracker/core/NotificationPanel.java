/*
 * Keeps the ongoing tracking notification up to date with two counters: points sent so far and
 * points still waiting. initializeData builds the default notification and fetches the
 * NotificationManager. It must run before the simulate and update methods, since these renotify
 * through mBuilder and mNotificationManager; only cannotSendPointWithoutNet initializes on its
 * own. After a send or a failure, API 19 and below briefly show a status icon and return to the
 * wait icon 400 ms later through notificationNotBusy. Newer versions renotify at once and show the
 * wait state by colour instead.
 */
package ru.gs.draralor.tracker.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import ru.gs.draralor.tracker.R;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.providersStatus.ProvidersStatus;
import ru.gs.draralor.tracker.core.providersStatus.ProvidersStatusManager;
import ru.gs.draralor.tracker.core.providersStatus.ProvidersStatusType;
import ru.gs.draralor.tracker.db.DbManager;

public class NotificationPanel {
    /**
     * Every update reuses this id, so it replaces the single existing notification instead of
     * adding another.
     */
    public static int NOTIFICATION_ID = 1;

    /**
     * Running total of points sent while this panel lives; savedCount is the number still waiting.
     */
    int sendCount = 0;
    long savedCount = 0;
    Notification notification;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;

    public NotificationPanel(String currentSenderId) {
        // Starts the waiting count from the points already stored for this sender.
        savedCount = DbManager.getDbInstance().globalLocationDao().count(currentSenderId);
    }

    /**
     * Records a partly failed send: the waiting count is replaced by remainCount, and the sub-text
     * shows it, or the app name when it is zero. The number shows this call's sentCount, not the
     * running total that simulateSent shows.
     */
    protected void simulateNotSentAction(int sentCount, long remainCount) {
        savedCount = remainCount;
        sendCount = sendCount + sentCount;
        if (savedCount == 0)
            mBuilder.setSubText(TrackerManager.getContext().getString(R.string.tracker_lib_app_name));
        else {
            mBuilder.setSubText(TrackerManager.getContext().getString(R.string.tracker_lib_waiting_points) + " " + savedCount);
        }
        mBuilder.setNumber(sentCount);

        if (android.os.Build.VERSION.SDK_INT > 19) {
            notifyPanel();
        } else {
            changeIconToErrorState();
            notifyPanel();
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; after 400 ms the icon returns to the wait state.
            new Handler().postDelayed(notificationNotBusy, 400);
        }
    }

    private void notifyPanel() {
        notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Picks the small icon by provider status; any status other than ERROR or WARNING takes the
     * last branch.
     */
    private void changeIconToErrorState() {
        ProvidersStatusType providersStatus = ProvidersStatusManager.getProvidersStatus().getStatusType();

        if (providersStatus.equals(ProvidersStatusType.ERROR)) {
            mBuilder.setSmallIcon(R.drawable.tracker_lib_green_red);
        } else if (providersStatus.equals(ProvidersStatusType.WARNING)) {
            mBuilder.setSmallIcon(R.drawable.tracker_lib_yellow_red);
        } else {
            mBuilder.setSmallIcon(R.drawable.tracker_lib_red_red);
        }

    }

    /**
     * Records a fully successful send: waiting points are treated as sent, so savedCount drops to
     * 0 and the sub-text falls back to the app name.
     */
    protected void simulateSent(int count) {
        sendCount = sendCount + count;
        savedCount = 0;
        mBuilder.setSubText(TrackerManager.getContext().getString(R.string.tracker_lib_app_name));
        mBuilder.setNumber(sendCount);
        if (android.os.Build.VERSION.SDK_INT > 19) {
            notifyPanel();
        } else {
            changeIconToSendState();
            notifyPanel();
            new Handler().postDelayed(notificationNotBusy, 400);
        }
    }

    private void changeIconToSendState() {
        ProvidersStatusType providersStatus = ProvidersStatusManager.getProvidersStatus().getStatusType();

        if (providersStatus.equals(ProvidersStatusType.ERROR)) {
            mBuilder.setSmallIcon(R.drawable.tracker_lib_green_green);
        } else if (providersStatus.equals(ProvidersStatusType.WARNING)) {
            mBuilder.setSmallIcon(R.drawable.tracker_lib_yellow_green);
        } else {
            mBuilder.setSmallIcon(R.drawable.tracker_lib_red_green);
        }
    }

    /**
     * Counts one more waiting point, e.g. savedCount 3 becomes 4 and the sub-text shows the
     * waiting label followed by 4. It creates the builder on first use, so it can run before
     * initializeData.
     */
    protected void cannotSendPointWithoutNet() {
        if (mBuilder == null)
            initializeData();

        savedCount++;
        mBuilder.setSubText(TrackerManager.getContext().getString(R.string.tracker_lib_waiting_points) + " " + savedCount);
        mBuilder.setNumber(sendCount);
        notifyPanel();
    }

    Runnable notificationNotBusy = new Runnable() {

        @Override
        public void run() {
            stopSimulateNotificationBusy();
        }
    };

    protected void stopSimulateNotificationBusy() {
        changeIconToWaitState();
        notifyPanel();
    }

    /**
     * On API 20 and above the icon stays and the notification is tinted with a wait colour; older
     * versions swap the small icon instead.
     */
    private void changeIconToWaitState() {
        ProvidersStatusType providersStatus = ProvidersStatusManager.getProvidersStatus().getStatusType();

        if (providersStatus.equals(ProvidersStatusType.OK)) {                                                      // green_white
            if (android.os.Build.VERSION.SDK_INT > 19) {
                mBuilder.setColor(ContextCompat.getColor(TrackerManager.getContext(), R.color.tracker_lib_notification_green_wait));
            } else {
                mBuilder.setSmallIcon(R.drawable.tracker_lib_green_white);
            }

        } else if (providersStatus.equals(ProvidersStatusType.WARNING)) {                                           // yellow_white
            if (android.os.Build.VERSION.SDK_INT > 19) {
                mBuilder.setColor(ContextCompat.getColor(TrackerManager.getContext(), R.color.tracker_lib_notification_yellow_wait));
            } else {
                mBuilder.setSmallIcon(R.drawable.tracker_lib_yellow_white);
            }
        } else {                                                                                                     // red_white
            if (android.os.Build.VERSION.SDK_INT > 19) {
                mBuilder.setColor(ContextCompat.getColor(TrackerManager.getContext(), R.color.tracker_lib_notification_red_wait));
            } else {
                mBuilder.setSmallIcon(R.drawable.tracker_lib_red_white);
            }
        }
    }

    /**
     * Null until initializeData has run; after that, the last notification built.
     */
    public Notification getNotification() {
        return notification;
    }

    public void initializeData() {
        makeDefaultBuilder();
        notification = mBuilder.build();
        mNotificationManager =
                (NotificationManager) TrackerManager.getContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Rebuilds the builder from scratch, so earlier icon or text changes are dropped; the counters
     * carry over through setNumber and the sub-text.
     */
    public void makeDefaultBuilder() {
        Bitmap largeIcon = BitmapFactory.decodeResource(TrackerManager.getContext().getResources(), R.drawable.tracker_lib_notification_icon);
        mBuilder = new NotificationCompat.Builder(TrackerManager.getContext())
                .setContentTitle(TrackerManager.getContext().getString(R.string.tracker_lib_tracking_active))
                .setOngoing(true)
                .setNumber(sendCount)
                .setContentText(TrackerManager.getContext().getString(R.string.tracker_lib_monitoring_info))
                .setSubText(savedCount == 0 ? TrackerManager.getContext().getString(R.string.tracker_lib_app_name) :
                        TrackerManager.getContext().getString(R.string.tracker_lib_waiting_points) + " " + savedCount)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(TrackerManager.getContext().getString(R.string.tracker_lib_monitoring_info)));

        // Tapping opens the host activity only when one was registered; SINGLE_TOP reuses it if it
        // is already on top.
        if (TrackerManager.getActivityClass() != null) {

            Intent intent = new Intent(TrackerManager.getContext(), TrackerManager.getActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(TrackerManager.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {

            // VISIBILITY_SECRET hides the notification on the lock screen.
            mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            mBuilder.setSmallIcon(R.drawable.tracker_lib_notification_icon);
        } else {
            mBuilder.setLargeIcon(largeIcon);
        }
        changeIconToWaitState();
    }

    /**
     * Rebuilds the default notification and, when the providers are not OK, replaces the body with
     * the status's error text.
     */
    public void updateNotificationView() {
        TrackerManager.saveLogForSender("updateNotificationView()");
        ProvidersStatus providersStatus = ProvidersStatusManager.getProvidersStatus();
        makeDefaultBuilder();
        if (!providersStatus.getStatusType().equals(ProvidersStatusType.OK))
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(providersStatus.getDefaultErrorText()))
                    .setContentText(providersStatus.getDefaultErrorText());
        notifyPanel();
    }
}
