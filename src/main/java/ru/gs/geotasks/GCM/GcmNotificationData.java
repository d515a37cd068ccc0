/*
 * Holds the messages grouped into one Android notification and derives every part of that
 * notification from them: title, text, style, icons, color, sound, action buttons, and the content
 * and delete PendingIntents. The constructor fixes the data type and the matching item id from the
 * first message. Later messages are inserted at the front of the list, so index 0 is the newest.
 * Most getters branch on one message versus several: a single message shows its own text, big-text
 * style, user avatar and actions, while several become an inbox-style list with a count. Every
 * PendingIntent wraps a broadcast intent built by GcmNotificationsEventReceiver.
 */
package ru.gs.geotasks.GCM;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.users.MarkerBitmapCreator;
import ru.gs.geotasks.utils.BitmapCropper;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.exceptions.Exc;

public class GcmNotificationData {
    /**
     * The int constants are the type codes stored in mNotificationDataType and passed to the
     * receiver's intents.
     */
    public static final String NOTIFICATION_TYPE_KEY = "NOTIFICATION_TYPE_KEY";
    public static final int ISSUE_NOTIFICATION_KEY = 1;
    public static final int PLACE_NOTIFICATION_KEY = 2;
    public static final int CHAT_NOTIFICATION_KEY = 3;
    public static final int INVITE_NOTIFICATION_KEY = 4;
    public static final int REQUEST_NOTIFICATION_KEY = 5;
    public static final int CIRCLE_DELETE_NOTIFICATION_KEY = 6;

    /**
     * Newest message first; the list is never empty, because the constructor adds the first
     * message.
     */
    private ArrayList<GcmNotificationMessage> mNotificationMessages;
    /**
     * Stays 0 when the first message matches none of the kinds; then every is*Data check is false,
     * no content or delete intent is built, and the comment icon is used.
     */
    private int mNotificationDataType;
    /**
     * Only the id for this data's type is assigned and the others stay 0; mCircleId is set only
     * for issue, place and chat data.
     */
    private long mIssueId;
    private long mGeofenceId;
    private long mChatId;
    private long mCircleId;
    private long mInviteId;
    private long mRequestId;
    /**
     * Computed once, when the class is loaded, from the MyApp instance, so that instance must
     * exist before this class is first used.
     */
    private static final float SCREEN_DENSITY = MyApp.getInstance().getResources().getDisplayMetrics().density;
    private String mSubTitle;
    private int mNotificationId;

    /**
     * The kind checks run in order and the first true one wins.
     */
    public GcmNotificationData(int notificationId, GcmNotificationMessage firstMessage) {
        this.mNotificationId = notificationId;
        if(firstMessage.isIssueNotification()) {
            mNotificationDataType = ISSUE_NOTIFICATION_KEY;
            mIssueId = firstMessage.getItemId();
            mCircleId = firstMessage.getCircleId();
        } else if(firstMessage.isPlaceNotification()) {
            mNotificationDataType = PLACE_NOTIFICATION_KEY;
            mGeofenceId = firstMessage.getItemId();
            mCircleId = firstMessage.getCircleId();
        } else if(firstMessage.isChatNotification()) {
            mNotificationDataType = CHAT_NOTIFICATION_KEY;
            mChatId = firstMessage.getItemId();
            mCircleId = firstMessage.getCircleId();
        } else if(firstMessage.isInviteNotification()) {
            mNotificationDataType = INVITE_NOTIFICATION_KEY;
            mInviteId = firstMessage.getItemId();
        } else if(firstMessage.isRequestNotification()) {
            mNotificationDataType = REQUEST_NOTIFICATION_KEY;
            mRequestId = firstMessage.getItemId();
        } else if(firstMessage.isCircleDeletedNotification()) {
            mNotificationDataType = CIRCLE_DELETE_NOTIFICATION_KEY;
        }
        // The subtitle comes from the first message only and is not changed by addMessage.
        mSubTitle = firstMessage.getSubtitleText();
        mNotificationMessages = new ArrayList<>();
        mNotificationMessages.add(firstMessage);
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    /**
     * Inserting at index 0 keeps the newest message at the head, which is the one used for title,
     * sound, invite fields and the inbox order.
     */
    public void addMessage(GcmNotificationMessage message) {
        mNotificationMessages.add(0, message);
    }

    /**
     * For example, three issue messages give the new_events string followed by " 3", while several
     * chat messages still show the newest message's own title.
     */
    public String getTitle(Context context) {
        if(mNotificationMessages.size() == 1 || !isIssueData()) {
            return mNotificationMessages.get(0).getNotificationTitle();
        } else {
            return context.getString(R.string.new_events) + " " + mNotificationMessages.size();
        }
    }

    /**
     * For several messages, each line is followed by a newline, including the last one; with one
     * message the full message text is used instead.
     */
    public String getText() {
        String notificationMessage;
        if(mNotificationMessages.size() == 1) {
            notificationMessage = mNotificationMessages.get(0).getNotificationMessage();
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for(GcmNotificationMessage message: mNotificationMessages) {
                ssb.append(message.getStringLine()).append("\n");
            }
            notificationMessage = ssb.toString();
        }
        return notificationMessage;
    }

    /**
     * InboxStyle lists one line per message, newest first; BigTextStyle expands the single
     * message's full text.
     */
    public NotificationCompat.Style getNotificationStyle() {
        NotificationCompat.Style notificationStyle;
        if(mNotificationMessages.size() == 1) {
            notificationStyle = new NotificationCompat.BigTextStyle().bigText(mNotificationMessages.get(0).getNotificationMessage());
        } else {
            notificationStyle = new NotificationCompat.InboxStyle();
            for(GcmNotificationMessage message: mNotificationMessages) {
                ((NotificationCompat.InboxStyle) notificationStyle).addLine(message.getStringLine());
            }
        }
        return notificationStyle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public boolean isIssueData() {
        return mNotificationDataType == ISSUE_NOTIFICATION_KEY;
    }

    public boolean isPlaceData() {
        return mNotificationDataType == PLACE_NOTIFICATION_KEY;
    }

    public boolean isChatData() {
        return mNotificationDataType == CHAT_NOTIFICATION_KEY;
    }

    public boolean isInviteData() {
        return mNotificationDataType == INVITE_NOTIFICATION_KEY;
    }

    public boolean isRequestData() {
        return mNotificationDataType == REQUEST_NOTIFICATION_KEY;
    }

    public boolean isCircleDeleteData() {
        return mNotificationDataType == CIRCLE_DELETE_NOTIFICATION_KEY;
    }

    public long getIssueId() {
        return mIssueId;
    }

    public long getGeofenceId() {
        return mGeofenceId;
    }

    /**
     * Returns null when the type matched no kind in the constructor.
     */
    public PendingIntent getNotificationContentIntent(Context context) {
        PendingIntent pendingIntentForContent = null;
        if (isIssueData()) {
            pendingIntentForContent = getIntentForIssueNotification(context);
        } else if(isPlaceData()) {
            pendingIntentForContent = getIntentForGeofenceNotification(context);
        } else if(isChatData()) {
            pendingIntentForContent = getIntentForChatNotification(context);
        } else if(isInviteData()) {
            pendingIntentForContent = getIntentForInviteNotification(context);
        } else if(isRequestData()) {
            pendingIntentForContent = getIntentForRequestNotification(context);
        } else if(isCircleDeleteData()) {
            pendingIntentForContent = getIntentForDeleteCircleNotification(context);
        }
        return pendingIntentForContent;
    }

    /**
     * Picks the id that belongs to the type. Circle-delete data has no id, so it reaches the
     * second branch; any other type whose id is 0 gets no delete intent.
     */
    public PendingIntent getNotificationDeleteIntent(Context context) {
        PendingIntent deleteIntent = null;

        long dataId = 0;
        switch(mNotificationDataType) {
            case ISSUE_NOTIFICATION_KEY: {
                dataId = mIssueId;
            }; break;
            case PLACE_NOTIFICATION_KEY: {
                dataId = mGeofenceId;
            }; break;
            case CHAT_NOTIFICATION_KEY: {
                dataId = mChatId;
            }; break;
            case INVITE_NOTIFICATION_KEY: {
                dataId = mInviteId;
            }; break;
            case REQUEST_NOTIFICATION_KEY: {
                dataId = mRequestId;
            }; break;
        }

        if (dataId != 0) {
            Intent deleteIntentWithinIt = GcmNotificationsEventReceiver.getNotificationDeleteIntent(context, mNotificationDataType, mCircleId, dataId, getNotificationId());
            // A random request code stops this PendingIntent from matching and replacing others
            // that differ only in extras, and FLAG_CANCEL_CURRENT replaces any that does match.
            deleteIntent = PendingIntent.getBroadcast(
                    context,
                    new Random().nextInt(Integer.MAX_VALUE),
                    deleteIntentWithinIt,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } else if(mNotificationDataType == CIRCLE_DELETE_NOTIFICATION_KEY) {
            Intent contentIntent = GcmNotificationsEventReceiver.getDeleteIntentForDeleteCircle(context);
            deleteIntent = PendingIntent.getBroadcast(
                    context,
                    new Random().nextInt(Integer.MAX_VALUE),
                    contentIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return deleteIntent;
    }

    /**
     * Marked deleted if any grouped message has type "delete"; for example, a "create" followed by
     * a "delete" gives true.
     */
    private PendingIntent getIntentForIssueNotification(Context context) {
        boolean isDeleted = false;
        for(GcmNotificationMessage message: mNotificationMessages) {
            if(message.getNotificationType().equals("delete")) {
                isDeleted = true;
            }
        }
        Intent contentIntent = GcmNotificationsEventReceiver.getIntentForDataBrowse(context, isDeleted, ISSUE_NOTIFICATION_KEY, mCircleId, mIssueId, mNotificationId);
        contentIntent.putExtra("issue_id", getIssueId());
        // A comment id is attached only for a single message, because a group cannot point to one
        // comment.
        if(mNotificationMessages.size() == 1) {
            if(mNotificationMessages.get(0).getCommentId() != null) {
                contentIntent.putExtra("comment_id ", mNotificationMessages.get(0).getCommentId());
            }
        }
        return PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getIntentForGeofenceNotification(Context context) {
        Intent contentIntent = GcmNotificationsEventReceiver.getIntentForDataBrowse(context, false, PLACE_NOTIFICATION_KEY, mCircleId, mGeofenceId, mNotificationId);
        contentIntent.putExtra("place_id", mGeofenceId);
        return PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getIntentForChatNotification(Context context) {
        Intent contentIntent = GcmNotificationsEventReceiver.getIntentForDataBrowse(context, false, CHAT_NOTIFICATION_KEY, mCircleId, mChatId, mNotificationId);
        return PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getIntentForInviteNotification(Context context) {
        // Invite kind is taken from the newest message.
        Intent contentIntent = GcmNotificationsEventReceiver.getIntentForInvite(context, INVITE_NOTIFICATION_KEY, mInviteId, mNotificationMessages.get(0).getInviteKind(), mNotificationId);
        return PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getIntentForRequestNotification(Context context) {
        // Kind and status come from the newest message, just as for invites.
        Intent contentIntent = GcmNotificationsEventReceiver.getIntentForRequest(context, REQUEST_NOTIFICATION_KEY, mRequestId, mNotificationMessages.get(0).getInviteKind(), mNotificationMessages.get(0).getInviteStatus(), mNotificationId);
        return PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getIntentForDeleteCircleNotification(Context context) {
        Intent contentIntent = GcmNotificationsEventReceiver.getContentIntentForCircleDelete(context);
        return PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shown as the notification's number.
     */
    public int getCount() {
        return mNotificationMessages.size();
    }

    /**
     * Builds an avatar only for a single message; otherwise it returns null. Glide's get() blocks
     * the calling thread until the image loads. When there is no photo data, a null result, or a
     * load failure or interruption, the default marker bitmap is used instead. Cropping applies
     * only on API level 20 and above.
     */
    public Bitmap getUserBitmap(Context context) {
        Bitmap userBmp = null;
        if(mNotificationMessages.size() == 1) {
            GcmNotificationMessage message = mNotificationMessages.get(0);
            try {
                if (message.getUser().getPhotoData() != null) {
                    userBmp = Glide.with(context)
                            .load(PhotoUrlFactory.getUrlForUserPhotoCustom(message.getUser().getId(), getNotificationIconSideSize(), getNotificationIconSideSize(), true))
                            .asBitmap()
                            .into(getNotificationIconSideSize(), getNotificationIconSideSize())
                    .get();
                    if (userBmp != null) {
                        if (Build.VERSION.SDK_INT > 19) {
                            userBmp = BitmapCropper.getCroppedBitmap(userBmp);
                        }
                    } else {
                        userBmp = MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(context, message.getUser(), false, getNotificationIconSideSize());
                    }
                } else {
                    userBmp = MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(context, message.getUser(), false, getNotificationIconSideSize());
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.e(context.toString(), Exc.format(e).getParsedError());
                userBmp = MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(context, message.getUser(), false, getNotificationIconSideSize());
            }
        }
        return userBmp;
    }

    /**
     * Starts from the comment icon, which chat, circle-delete and unknown types keep, as do issue
     * "comment" and "chat" messages. For example, one issue "delete" message gives deltask, while
     * two issue messages give task.
     */
    public int getSmallIconResource() {
        int iconResource = R.drawable.comment;
        if (isIssueData()) {
            if(mNotificationMessages.size() == 1) {
                GcmNotificationMessage message = mNotificationMessages.get(0);
                switch (message.getNotificationType()) {
                    case "create": {
                        iconResource = R.drawable.newtask;
                    };
                    break;

                    case "update": {
                        iconResource = R.drawable.edittask;
                    };
                    break;
                    case "comment": {
                    };
                    break;
                    case "delete": {
                        iconResource = R.drawable.deltask;
                    };
                    break;
                    case "chat": {
                    };
                    break;
                    default: {
                        iconResource = R.drawable.task;
                    };
                }
            } else {
                iconResource = R.drawable.task;
            }
        } else if(isPlaceData()) {
            // A single place event shows arrived for entering and left for leaving, other types
            // show a pin, and several events always show a pin.
            if(mNotificationMessages.size() == 1) {
                GcmNotificationMessage message = mNotificationMessages.get(0);
                switch (message.getNotificationType()) {
                    case "placesEventIn": {
                        iconResource = R.drawable.arrived;
                    }; break;
                    case "placesEventOut": {
                        iconResource = R.drawable.left;
                    }; break;
                    default: {
                        iconResource = R.drawable.pin;
                    }
                }
            } else {
                iconResource = R.drawable.pin;
            }
        } else if(isChatData()) {
            // chat notifications keep the comment icon
        } else if(isInviteData()) {
            iconResource = R.drawable.ic_person_add_white_24px;
        } else if(isRequestData()) {
            iconResource = R.drawable.ic_person_add_white_24px;
        }

        return iconResource;
    }

    /**
     * Only a single issue "create" (green) or "delete" (red) gets a distinct color; every other
     * case leaves 0 and ends with the default app color below.
     */
    public int getColorResource(Context context) {
        int iconColor = 0;
        if (isIssueData()) {
            if(mNotificationMessages.size() == 1) {
                GcmNotificationMessage message = mNotificationMessages.get(0);
                switch (message.getNotificationType()) {
                    case "create": {
                        iconColor = ContextCompat.getColor(context, R.color.btn_green);
                    };
                    break;

                    case "update": {

                    };
                    break;
                    case "comment": {
                    };
                    break;
                    case "delete": {
                        iconColor = ContextCompat.getColor(context, R.color.btn_red);
                    };
                    break;
                    case "chat": {
                    };
                    break;
                    default: {
                        iconColor = ContextCompat.getColor(context, R.color.app_default_color);
                    };
                }
            } else {
                iconColor = ContextCompat.getColor(context, R.color.app_default_color);
            }
        }

        // 0 serves as the "not chosen" value, so any type left unset falls back to
        // app_default_color.
        if(iconColor == 0) {
            iconColor = ContextCompat.getColor(context, R.color.app_default_color);
        }

        return iconColor;
    }

    /**
     * Converts 64 dp to pixels with truncation; for example, density 2.0 gives 128 and density 1.5
     * gives 96.
     */
    private static int getNotificationIconSideSize() {
        return (int) (64 * SCREEN_DENSITY);
    }

    /**
     * Actions apply only to a single message; the negative action is added before the positive
     * one, which fixes the button order.
     */
    public void setUpNotificationActions(Context context, NotificationCompat.Builder notificationBuilder) {
        if(mNotificationMessages.size() == 1) {
            GcmNotificationMessage singleMessage = mNotificationMessages.get(0);
            NotificationCompat.Action negativeActionMessage = singleMessage.getNegativeAction(context, getNotificationId());
            if (negativeActionMessage != null) {
                notificationBuilder.addAction(negativeActionMessage);
            }

            NotificationCompat.Action positiveActionMessage = singleMessage.getPositiveAction(context, getNotificationId());
            if (positiveActionMessage != null) {
                notificationBuilder.addAction(positiveActionMessage);
            }
        }
    }

    /**
     * Plays the newest message's sound, which may be null.
     */
    public Uri getSoundUri() {
        return mNotificationMessages.get(0).getNotificationSoundUri();
    }

}
