/*
 * Turns a push message's JSON payload and multi-line title into a notification model, and builds
 * the notification's action buttons. The constructor reads the type and resolves the sender user.
 * It then reads the ids that type needs, and for issue create/update/delete it fetches and saves
 * the issue over REST. Last, it splits the title into title, message and subtitle. The
 * is*Notification checks and getItemId depend on which id fields the constructor set. The action
 * getters wrap broadcast intents from GcmNotificationsEventReceiver in PendingIntents, and the
 * receiver later routes each tap by the numeric type stored in the intent.
 */
package ru.gs.geotasks.GCM;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.rest.receive.invites.InviteKind;
import ru.gs.geotasks.rest.receive.invites.InviteStatus;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JStatusAction;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.exceptions.Exc;

public class GcmNotificationMessage {

    public static final String KEY_NOTIFICATION_TYPE = "notificationType";
    public static final String KEY_USER_ID = "userId";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_CREATE = "create";
    public static final String TYPE_DELETE = "delete";
    public static final String TYPE_UPDATE = "update";
    public static final String TYPE_COLLECTIVE_CHAT = "chat";
    public static final String TYPE_PLACE_IN = "placesEventIn";
    public static final String TYPE_PLACE_OUT = "placesEventOut";
    public static final String TYPE_INVITE = "invite";
    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_CIRCLE_DELETED = "deleteCircle";
    /**
     * Stored as the chat id for chat messages because the payload carries none; being non-null is
     * what makes isChatNotification true.
     */
    public static final long COLLECTIVE_CHAT_DEFAULT_NUMBER = -1;


    private static final int CUTTED_STRING_SYMBOLS_LIMIT = 10;
    /**
     * Filled only for create/update/delete types and only when the REST call succeeds; while null,
     * getActionForIssueNotification yields no button.
     */
    private JIssue mIssue;
    private String mNotificationType;
    private Uri mNotificationSoundUri;
    private String mNotificationTitle;
    private String mNotificationMessage;
    private String mSubtitleText;
    private Long mCircleId;
    private Long mCommentId;
    private Long mIssueId;
    private Long mPlaceId;
    private Long mChatId;
    private Long mInviteId;
    private InviteKind mInviteKind;
    private Long mRequestId;

    private JUser mUser;

    private InviteStatus mInviteStatus;

    /**
     * Throws JSONException when a key required by the type is missing, and
     * IllegalArgumentException when a multi-line title lacks the lines that type needs. An unknown
     * type sets no ids and fails only if its title contains a line break.
     */
    public GcmNotificationMessage(Context context, String messageTitle, Uri notificationSoundUri, JSONObject messageData) throws JSONException, IllegalArgumentException {

        mNotificationType = messageData.getString(KEY_NOTIFICATION_TYPE);
        mNotificationSoundUri = notificationSoundUri;

        // Runs before the switch so every type gets a sender; mUser stays null when userId is
        // absent or 0.
        initializeUser(context, messageData);

        switch (mNotificationType) {
            case TYPE_CREATE:
            case TYPE_DELETE:
            case TYPE_UPDATE:
                mIssueId = messageData.getLong("issueId");
                mCircleId = messageData.getLong("circleId");
                // The ids must already be set here, since initializeIssue reads mIssueId.
                initializeIssue();
                break;

            case TYPE_COMMENT:
                mCommentId = messageData.getLong("commentId");
                mIssueId = messageData.getLong("issueId");
                mCircleId = messageData.getLong("circleId");
                break;

            case TYPE_PLACE_IN:
            case TYPE_PLACE_OUT:
                mPlaceId = messageData.getLong("placeId");
                mCircleId = messageData.getLong("circleId");
                break;

            case TYPE_COLLECTIVE_CHAT:
                mChatId = COLLECTIVE_CHAT_DEFAULT_NUMBER;
                mCircleId = messageData.getLong("circleId");
                break;
            case TYPE_INVITE:
                mInviteId = messageData.getLong("inviteId");
                mInviteKind = InviteKind.Companion.from(messageData.getString("kind"));
                break;
            case TYPE_REQUEST:
                mRequestId = messageData.getLong("requestId");
                mInviteKind = InviteKind.Companion.from(messageData.getString("kind"));
                mInviteStatus = InviteStatus.Companion.from(messageData.getString("status"));
                break;
            case TYPE_CIRCLE_DELETED:
                mCircleId = messageData.getLong("circleId");
                break;

        }

        // Must come last: it switches on mNotificationType and fills the text fields that the
        // getters return.
        generateNotificationTitleMessage(messageTitle);
    }

    /**
     * Fetches the issue with a blocking REST call, using the app's current circle rather than
     * mCircleId, and saves it locally. A RetrofitError is only logged, so the constructor still
     * succeeds and mIssue stays null.
     */
    protected void initializeIssue() {
        try {
            mIssue = Rest.issues.getCurrentIssue(MyApp.getCurrentCircleId(), mIssueId);
            mIssue.save();
        } catch (RetrofitError e) {
            Log.e("GcmNotificationMessage", Exc.format(e).getParsedError());
        }
    }

    /**
     * optLong returns 0 for a missing or non-numeric userId, so such messages keep mUser null. A
     * user not found locally gets an unsaved placeholder holding only the id and a display name:
     * userId 42 gives the localized user title followed by " №42".
     */
    protected void initializeUser(Context context, JSONObject messageData) throws JSONException {
        long userId = messageData.optLong("userId");
        if (userId != 0) {
            mUser = JUser.getUserById(userId);
            if (mUser == null) {
                mUser = new JUser();
                mUser.id = userId;
                mUser.systemName = context.getString(R.string.title_user) + " №" + userId;
            }
        }
    }

    /**
     * A title without a line break becomes the message unchanged, leaving title and subtitle null.
     * Otherwise the lines are assigned by type. If the type needs more lines than the title has,
     * the IndexOutOfBoundsException is logged and rethrown as IllegalArgumentException.
     */
    private void generateNotificationTitleMessage(String messageTitle) throws IllegalArgumentException {

        if (messageTitle.contains("\n")) {
            // String.split drops trailing empty strings, so "T\n" yields a single line and fails
            // for every type.
            String[] lineAddition = messageTitle.split("\n");

            try {
                switch (mNotificationType) {
                    case TYPE_COMMENT:
                        mNotificationTitle = lineAddition[0];

                        // Four lines "T\nA\nB\nS" give message "A\nB" and subtitle "S", and three
                        // lines "T\nA\nS" give message "A". With two lines the subtitle repeats
                        // the message line.
                        if (lineAddition.length == 4) {
                            mNotificationMessage = lineAddition[1] + "\n" + lineAddition[2];
                        } else {
                            mNotificationMessage = lineAddition[1];
                        }
                        mSubtitleText = lineAddition[lineAddition.length - 1];
                        break;

                    case TYPE_PLACE_IN:
                    case TYPE_PLACE_OUT:
                        mNotificationTitle = lineAddition[0];
                        mNotificationMessage = lineAddition[1];
                        break;

                    case TYPE_DELETE:
                    case TYPE_UPDATE:
                    case TYPE_CREATE:
                        mNotificationTitle = lineAddition[0];
                        mNotificationMessage = lineAddition[1];
                        // Issue types require a third line for the subtitle.
                        mSubtitleText = lineAddition[2];
                        break;

                    case TYPE_COLLECTIVE_CHAT:
                        mNotificationTitle = lineAddition[0];
                        mNotificationMessage = lineAddition[1];
                        break;
                    case TYPE_INVITE:
                    case TYPE_REQUEST:
                        mNotificationTitle = lineAddition[0];
                        mNotificationMessage = lineAddition[1];
                        break;

                    default:
                        // Any other type with a multi-line title, deleteCircle included, is
                        // rejected here.
                        throw new IllegalArgumentException();
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e("GcmNotificationMessage", Exc.format(e).getParsedError());
                throw new IllegalArgumentException();
            }

        } else {
            mNotificationMessage = messageTitle;
        }
    }

    public String getNotificationMessage() {
        return mNotificationMessage;
    }

    public String getSubtitleText() {
        return mSubtitleText;
    }

    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    /**
     * Checks the ids in a fixed order: issue, place, chat, invite, request. Comment messages also
     * set mIssueId, so they return the issue id; deleteCircle returns null.
     */
    public Long getItemId() {
        return isIssueNotification() ? mIssueId :
                isPlaceNotification() ? mPlaceId :
                        isChatNotification() ? mChatId :
                                isInviteNotification() ? mInviteId :
                                        isRequestNotification() ? mRequestId :
                                                null;
    }

    public Long getCircleId() {
        return mCircleId;
    }

    public JUser getUser() {
        return mUser;
    }

    public boolean isIssueNotification() {
        return mIssueId != null;
    }

    public boolean isPlaceNotification() {
        return mPlaceId != null;
    }

    public boolean isChatNotification() {
        return mChatId != null;
    }

    public boolean isInviteNotification() {
        return mInviteId != null;
    }

    public boolean isRequestNotification() {
        return mRequestId != null;
    }

    /**
     * Unlike the other checks, this one tests the type string, because deleteCircle sets only
     * mCircleId and has no item id.
     */
    public boolean isCircleDeletedNotification() {
        return mNotificationType.equals(TYPE_CIRCLE_DELETED);
    }

    public String getNotificationType() {
        return mNotificationType;
    }

    public Long getCommentId() {
        return mCommentId;
    }

    public InviteKind getInviteKind() {
        return mInviteKind;
    }

    public InviteStatus getInviteStatus() {
        return mInviteStatus;
    }

    public Uri getNotificationSoundUri() {
        return mNotificationSoundUri;
    }

    /**
     * Only issue create/update/delete can get a negative button, and only when a matching negative
     * status action exists; every other type returns null.
     */
    public NotificationCompat.Action getNegativeAction(Context context, int currentNotificationId) {
        NotificationCompat.Action negativeAction = null;

        switch (mNotificationType) {
            case TYPE_CREATE:
            case TYPE_UPDATE:
            case TYPE_DELETE:
                negativeAction = getActionForIssueNotification(context, currentNotificationId, false);
                break;

            case TYPE_PLACE_IN:
            case TYPE_PLACE_OUT:
            case TYPE_COMMENT:
            case TYPE_COLLECTIVE_CHAT:
            case TYPE_INVITE:
            case TYPE_REQUEST:
            default:

        }

        return negativeAction;
    }

    /**
     * Issue types get a status button, comments a reply button and places a call button; chat,
     * invite, request and unknown types return null.
     */
    public NotificationCompat.Action getPositiveAction(Context context, int currentNotificationId) {
        NotificationCompat.Action notificationAction = null;

        switch (mNotificationType) {
            case TYPE_CREATE:
            case TYPE_UPDATE:
            case TYPE_DELETE:
                notificationAction = getActionForIssueNotification(context, currentNotificationId, true);
                break;

            case TYPE_COMMENT:
                notificationAction = getActionForComment(context, currentNotificationId);
                break;

            case TYPE_PLACE_IN:
            case TYPE_PLACE_OUT:
                notificationAction = getActionForPlace(context, currentNotificationId);
                break;

            case TYPE_COLLECTIVE_CHAT:
            case TYPE_INVITE:
            case TYPE_REQUEST:
            default:
        }

        return notificationAction;
    }


    /**
     * Types other than place in/out and chat get the sender's name and ": " as a prefix, so those
     * types require a non-null user. The message follows; for example, name "Ann" and message
     * "Done" give "Ann: Done". The returned String is plain text.
     */
    public String getStringLine() {
        String stringToDisplay = "";

        boolean isNecessaryToUseUserName = mNotificationType.equals(TYPE_PLACE_OUT)
                || mNotificationType.equals(TYPE_PLACE_IN)
                || mNotificationType.equals(TYPE_COLLECTIVE_CHAT);

        if (!isNecessaryToUseUserName) {
            Spannable nameSpanString = new SpannableString(getUser().getName());
            nameSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, nameSpanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringToDisplay += nameSpanString.toString() + ": ";
        }

        Spannable notificationSpanString = new SpannableString(getNotificationMessage());
        notificationSpanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, notificationSpanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringToDisplay += notificationSpanString.toString();

        return stringToDisplay;
    }

    /**
     * Returns null unless the issue was fetched and the account is its assignee or an admin of the
     * current circle. It then takes the first stored status action for the issue's current status
     * whose polarity matches isListenerPositive. A status-change intent for
     * IssueCommentsMediaActivity is wrapped in a type-1 broadcast to
     * GcmNotificationsEventReceiver.
     */
    protected NotificationCompat.Action getActionForIssueNotification(Context context, int currentNotificationId, boolean isListenerPositive) {
        NotificationCompat.Action notificationAction = null;

        if (mIssue == null) {
            return null;
        }

        if (mIssue.assignedUser.getId() != MyApp.getAccount().getId() && !MyApp.getCurrentCircle().isAdmin()) {
            return null;
        }

        Intent statusChangeIntent = null;

        JStatusAction matchedAction = null;

        List<JStatusAction> statusActionList = JStatusAction.listAll(JStatusAction.class);
        for (JStatusAction statusAction : statusActionList) {
            if (statusAction.statusId == mIssue.statusId && isListenerPositive == statusAction.isPositive) {
                matchedAction = statusAction;
                break;
            }
        }

        if (matchedAction == null) {
            return null;
        }

        statusChangeIntent = IssueCommentsMediaActivity.getIntentForNotificationStatusChange(context, mIssueId, mIssue.statusId, matchedAction.statusToId);

        // 1 - issue notification type
        Intent broadcastReceiverIntent = GcmNotificationsEventReceiver.getIntentForNotificationAction(context, 1, mCircleId, mIssueId, currentNotificationId);
        // Copies the status-change extras onto the broadcast; the receiver later passes all of its
        // extras on to IssueCommentsMediaActivity.
        broadcastReceiverIntent.putExtras(statusChangeIntent);

        // A random request code keeps this PendingIntent distinct from other notifications'
        // buttons, so FLAG_CANCEL_CURRENT replaces only one with the same code.
        PendingIntent statusChangeActionIntent = PendingIntent.getBroadcast(context,
                new Random().nextInt(Integer.MAX_VALUE),
                broadcastReceiverIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // A positive button shows the done icon and a negative one the remove icon; the label is
        // the status action's own text.
        notificationAction = new NotificationCompat.Action(isListenerPositive ? R.drawable.ic_ab_done : R.drawable.ic_action_remove,
                matchedAction.action, statusChangeActionIntent);

        return notificationAction;
    }

    /**
     * Builds the reply button unconditionally and reads mUser.getName(), so a comment message must
     * carry a sender. Its type-1 broadcast makes the receiver open the comments screen with the
     * reply extras.
     */
    private NotificationCompat.Action getActionForComment(Context context, int currentNotificationId) {
        NotificationCompat.Action notificationAction = null;
        Intent answerToCommentIntent = IssueCommentsMediaActivity.getIntentForNotificationAnswerToComment(context, mIssueId, mCommentId, mUser.getName());
        // 1 - issue notification type
        Intent commentIntent = GcmNotificationsEventReceiver.getIntentForNotificationAction(context, 1, mCircleId, mIssueId, currentNotificationId);
        commentIntent.putExtras(answerToCommentIntent);
        PendingIntent commentPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), commentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationAction = new NotificationCompat.Action(R.drawable.ic_edit_gray_24px, context.getString(R.string.answer), commentPendingIntent);
        return notificationAction;
    }

    /**
     * Offers a call button only when the sender has a phone number and some app handles
     * ACTION_DIAL.
     */
    private NotificationCompat.Action getActionForPlace(Context context, int currentNotificationId) {
        NotificationCompat.Action notificationAction = null;

        if (mUser != null && mUser.getPhone() != null) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mUser.getPhone()));

            if (callIntent.resolveActivity(context.getPackageManager()) != null) {
                // 2 - place notification type
                Intent placeIntentReceiver = GcmNotificationsEventReceiver.getIntentForNotificationAction(context, 2, mCircleId, mPlaceId, currentNotificationId);
                // The tel: URI travels as the broadcast's data; for type 2 the receiver copies it
                // into its own dial intent.
                placeIntentReceiver.setData(callIntent.getData());
                PendingIntent callIntentPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE), placeIntentReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationAction = new NotificationCompat.Action(R.drawable.ic_call_white_24px, context.getString(R.string.call), callIntentPendingIntent);
            }
        }

        return notificationAction;
    }

}
