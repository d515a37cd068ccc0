/*
 * Receives the broadcasts behind notification taps, dismissals and buttons, and opens the matching
 * screen. The static factories put a numeric type into each intent, numbered in the code's
 * comments as 1 issue, 2 place, 3 chat, 4 invite, 5 request and 6 circle deleted, together with
 * ids. onReceive reads them back with defaults of 0 or -1 and first clears the stored notification
 * data through GcmNotificationMapHandler. It returns early on a dismissal, and starts a catalogs
 * update if the account is no longer in the circle. Otherwise it starts the activity chosen by
 * type, switching the current circle when it differs.
 */
package ru.gs.geotasks.GCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.issues.IssuesActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.places.PlaceActivity;
import ru.gs.geotasks.rest.receive.invites.InviteKind;
import ru.gs.geotasks.rest.receive.invites.InviteStatus;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.UserCircleData;

public class GcmNotificationsEventReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ACTION_KEY = "NOTIFICATION_ACTION_KEY";
    public static final String CIRCLE_ID_KEY = "CIRCLE_ID_KEY";
    public static final String ITEM_ID_KEY = "ITEM_ID_KEY";
    public static final String NOTIFICATION_DELETE_KEY = "NOTIFICATION_DELETE_KEY";
    public static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID_KEY";
    public static final String INVITE_KIND_KEY = "INVITE_KIND_KEY";
    public static final String INVITE_STATUS_KEY = "INVITE_STATUS_KEY";
    /**
     * Its own key: sharing NOTIFICATION_DELETE_KEY made a deleted item's click read as a dismissal.
     */
    public static final String ITEM_DELETED_FROM_SERVER = "ITEM_DELETED_FROM_SERVER";

    /**
     * Marks the intent as a button press; onReceive then opens the comments screen for type 1 or
     * the dialer for type 2. The issueId parameter is stored as the generic item id, so places
     * pass their place id here.
     */
    public static Intent getIntentForNotificationAction(Context context, int notificationType, long circleId,
                                                        long issueId, int currentNotificationId) {
        Intent statusChangeIntent = new Intent(context, GcmNotificationsEventReceiver.class);
        statusChangeIntent.putExtra("NOTIFICATION_TYPE_KEY", notificationType);
        statusChangeIntent.putExtra(NOTIFICATION_ACTION_KEY, true);
        statusChangeIntent.putExtra(ITEM_ID_KEY, issueId);
        statusChangeIntent.putExtra(CIRCLE_ID_KEY, circleId);
        statusChangeIntent.putExtra(NOTIFICATION_ID_KEY, currentNotificationId);
        return statusChangeIntent;
    }

    /**
     * Holds the same extras as the action intent but lacks the action flag, so onReceive treats it
     * as a plain tap.
     */
    public static Intent getIntentForNotificationClick(Context context, int notificationType, long circleId,
                                                       long itemId, int currentNotificationId) {
        Intent intentForNotificationClick = new Intent(context, GcmNotificationsEventReceiver.class);
        intentForNotificationClick.putExtra("NOTIFICATION_TYPE_KEY", notificationType);
        intentForNotificationClick.putExtra(ITEM_ID_KEY, itemId);
        intentForNotificationClick.putExtra(CIRCLE_ID_KEY, circleId);
        intentForNotificationClick.putExtra(NOTIFICATION_ID_KEY, currentNotificationId);
        return intentForNotificationClick;
    }

    /**
     * With the delete flag set, onReceive only clears the stored data and opens nothing.
     */
    public static Intent getNotificationDeleteIntent(Context context,
                                                     int notificationType, long circleId, long issueId, int currentNotificationId) {
        Intent intentForNotificationDelete = getIntentForNotificationClick(context,
                notificationType, circleId, issueId, currentNotificationId);
        intentForNotificationDelete.putExtra(NOTIFICATION_DELETE_KEY, true);
        return intentForNotificationDelete;
    }

    /**
     * Carries no circle or item id, which the type-6 branch of onReceive does not need.
     */
    public static Intent getDeleteIntentForDeleteCircle(Context context) {
        Intent intentForNotificationDelete = new Intent(context, GcmNotificationsEventReceiver.class);
        // 6 - circle deleted notification type
        intentForNotificationDelete.putExtra("NOTIFICATION_TYPE_KEY", 6);
        intentForNotificationDelete.putExtra(NOTIFICATION_DELETE_KEY, true);
        return intentForNotificationDelete;
    }

    /**
     * Passes the deleted-from-server flag under ITEM_DELETED_FROM_SERVER.
     */
    public static Intent getIntentForDataBrowse(Context context, boolean isItemWasDeletedFromServer,
                                                int notificationType, long circleId,
                                                long itemId, int currentNotificationId) {
        // With the flag true, a type-1 tap opens the issue list instead of the issue view.
        Intent intentToItemBrowse = getIntentForNotificationClick(context,
                notificationType, circleId, itemId, currentNotificationId);
        intentToItemBrowse.putExtra(ITEM_DELETED_FROM_SERVER, isItemWasDeletedFromServer);
        return intentToItemBrowse;
    }

    /**
     * Invite intents carry no circle id, so onReceive reads -1 and skips the membership check and
     * the circle switch.
     */
    public static Intent getIntentForInvite(Context context, int notificationType, long inviteId,
                                            InviteKind inviteKind, int currentNotificationId) {
        Intent intentForInvite = new Intent(context, GcmNotificationsEventReceiver.class);
        intentForInvite.putExtra("NOTIFICATION_TYPE_KEY", notificationType);
        intentForInvite.putExtra(ITEM_ID_KEY, inviteId);
        intentForInvite.putExtra(NOTIFICATION_ID_KEY, currentNotificationId);
        intentForInvite.putExtra(INVITE_KIND_KEY, inviteKind);
        return intentForInvite;
    }

    /**
     * The request id goes under ITEM_ID_KEY, while kind and status are stored as Serializable
     * extras that onReceive casts back.
     */
    public static Intent getIntentForRequest(Context context, int notificationType, long inviteId,
                                             InviteKind inviteKind, InviteStatus inviteStatus, int currentNotificationId) {
        Intent intentForRequest = new Intent(context, GcmNotificationsEventReceiver.class);
        intentForRequest.putExtra("NOTIFICATION_TYPE_KEY", notificationType);
        intentForRequest.putExtra(ITEM_ID_KEY, inviteId);
        intentForRequest.putExtra(NOTIFICATION_ID_KEY, currentNotificationId);
        intentForRequest.putExtra(INVITE_KIND_KEY, inviteKind);
        intentForRequest.putExtra(INVITE_STATUS_KEY, inviteStatus);
        return intentForRequest;
    }

    /**
     * Same as the circle-delete dismissal intent but without the delete flag, so a tap starts the
     * catalogs update.
     */
    public static Intent getContentIntentForCircleDelete(Context context) {
        Intent contentIntent = new Intent(context, GcmNotificationsEventReceiver.class);
        // 6 - circle deleted notification type
        contentIntent.putExtra("NOTIFICATION_TYPE_KEY", 6);
        return contentIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults: type 0 matches no branch below, and circle id -1 means the intent carries no
        // circle.
        boolean notificationDeleted = intent.getBooleanExtra(NOTIFICATION_DELETE_KEY, false);
        int notificationType = intent.getIntExtra("NOTIFICATION_TYPE_KEY", 0);
        long itemId = intent.getLongExtra(ITEM_ID_KEY, -1);
        long circleId = intent.getLongExtra(CIRCLE_ID_KEY, -1);
        int currentNotificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, -1);

        boolean isItemDeletedFromServer = intent.getBooleanExtra(ITEM_DELETED_FROM_SERVER, false);
        boolean isNotificationActionClick = intent.getBooleanExtra(NOTIFICATION_ACTION_KEY, false);

        Intent startActivityIntent = null;

        // 6 - circle deleted
        if (notificationType == 6) {
            // Handled before any circle lookup and before the per-item cleanup; only a tap, not a
            // dismissal, restarts through the catalogs update.
            GcmNotificationMapHandler.removeDataAboutCircleDelete();

            if (!notificationDeleted) {
                context.startActivity(StartActivity.getIntentForCatalogsUpdate(context));
            }
            return;
        }

        // Stored event data is cleared for taps and dismissals alike, which is why this step comes
        // before the dismissal return.
        if (circleId != -1) {
            GcmNotificationMapHandler.removeDataAboutEventsInCircle(context, currentNotificationId, circleId, itemId, notificationType);
        } else {
            GcmNotificationMapHandler.removeDataAboutEvents(context, currentNotificationId, itemId, notificationType);
        }

        if (notificationDeleted) {
            return;
        }

        boolean needUpdateCatalogs = false;

        // If the account's circle list lacks the notification's circle, catalogs are reloaded
        // instead of opening the item.
        if (circleId != -1) {
            JCurrentUser account = MyApp.getAccount();
            boolean currentUserInCircle = false;
            for (UserCircleData data : account.getCircles()) {
                if (data.circleId == circleId) {
                    currentUserInCircle = true;
                }
            }
            needUpdateCatalogs = !currentUserInCircle;
        }

        if (needUpdateCatalogs) {
            context.startActivity(StartActivity.getIntentForCatalogsUpdate(context));
            return;
        }

        // 3 - collective chat
        if (notificationType == 3) {
            startActivityIntent = new Intent(context, NavigationActivity.class);

            // CLEAR_TASK combined with NEW_TASK replaces the existing task. selected_position 3 is
            // committed synchronously, so it is saved before the navigation screen starts.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 3).commit();

            // Switches circle and broadcasts update_menu only when the current circle differs.
            if (MyApp.getCurrentCircleId() != circleId) {
                MyApp.setCurrentCircleId(circleId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_menu").putExtra("KEY_CIRCLE_CHANGED", true));
            }

            context.startActivity(startActivityIntent);
            return;
        }

        // 1 - issue, 2 - place, 4 - invite, 5 - request
        if (notificationType == 1) {
            // A deleted issue opens the issue list, a button press opens the comments screen with
            // the forwarded status or reply extras, and a plain tap opens the issue view.
            if (isItemDeletedFromServer) {
                startActivityIntent = new Intent(context, IssuesActivity.class);
            } else {
                if (isNotificationActionClick) {
                    startActivityIntent = new Intent(context, IssueCommentsMediaActivity.class);
                } else {
                    startActivityIntent = new Intent(context, IssueBrowseActivity.class);
                }
            }

        } else if (notificationType == 2) {
            if (isNotificationActionClick) {
                // Reuses the tel: URI that getActionForPlace set as the broadcast's data.
                startActivityIntent = new Intent(android.content.Intent.ACTION_DIAL, null);
                startActivityIntent.setData(intent.getData());
            } else {
                startActivityIntent = new Intent(context, PlaceActivity.class);
            }
        } else if (notificationType == 4) {
            // Requires INVITE_KIND_KEY, which getIntentForInvite and getIntentForRequest always
            // set. An IN invite selects position 0 and any other kind position 2.
            InviteKind kind = (InviteKind) intent.getSerializableExtra(INVITE_KIND_KEY);
            if (kind.equals(InviteKind.IN)) {
                MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 0).commit();
                startActivityIntent = new Intent(context, NavigationActivity.class);
            } else {
                MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 2).commit();
                startActivityIntent = new Intent(context, NavigationActivity.class);
            }

            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (notificationType == 5) {
            InviteKind kind = (InviteKind) intent.getSerializableExtra(INVITE_KIND_KEY);
            if (kind.equals(InviteKind.IN)) {
                MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 0).commit();
                startActivityIntent = new Intent(context, NavigationActivity.class);
            } else {
                InviteStatus status = (InviteStatus) intent.getSerializableExtra(INVITE_STATUS_KEY);
                // For a request whose kind is not IN, an accepted status opens StartActivity with
                // the catalogs-update flag; any other status opens the navigation screen.
                if (status.equals(InviteStatus.ACCEPTED)) {
                    startActivityIntent = new Intent(context, StartActivity.class);
                    startActivityIntent.putExtra("KEY_NECESSARY_TO_UPDATE_CATALOGS", true);
                } else {
                    startActivityIntent = new Intent(context, NavigationActivity.class);
                }
            }
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Type 0 or an unknown type leaves this null, so nothing is opened.
        if (startActivityIntent != null) {
            // NEW_TASK is needed to start an activity from a receiver's context.
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Forwards every incoming extra, including any status-change or reply extras copied
            // onto the broadcast.
            startActivityIntent.putExtras(intent);

            // Invite and request intents have circle id -1 and never switch the circle here.
            if (circleId != -1 && MyApp.getCurrentCircleId() != circleId) {
                MyApp.setCurrentCircleId(circleId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_menu").putExtra("KEY_CIRCLE_CHANGED", true));
            }

            context.startActivity(startActivityIntent);
        }
    }

}
