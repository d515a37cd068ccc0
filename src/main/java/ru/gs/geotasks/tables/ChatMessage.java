package ru.gs.geotasks.tables;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.DelayInformationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One item of the circle chat. Type 1 is a message, type 2 a day divider and type 3 the "new
 * messages" divider; dividers are made by the screen and never stored. A message's status is 1
 * sent, 2 sending or 3 not sent. The id is the XMPP stanza id, and the content is a MessageBody
 * kept in its own table.
 */
public class ChatMessage extends SugarRecord<ChatMessage> {

    public static final String LAST_VIEWED_MESSAGE_DATE_KEY = "LAST_VIEWED_MESSAGE_DATE_KEY";

    private static final int MESSAGE = 1;
    private static final int DAY_DIVIDER = 2;
    private static final int NEW_MESSAGES_DIVIDER = 3;

    private static final int STATUS_SENT = 1;
    private static final int STATUS_SENDING = 2;

    /**
     * A message still sending after this time is shown as not sent.
     */
    private static final long SENDING_TIMEOUT_MILLIS = 60000;

    /**
     * Messages are read from the database in pages of this size, newest first.
     */
    private static final String PAGE_SIZE = "50";

    private String id;
    private long circleId;
    private String authorUuid;
    private long messageDateInMillis;
    private int messageType;
    private int messageStatus;
    private MessageBody messageBody;
    private String parsedErrorMessage;
    private String detailedErrorMessage;
    @Ignore
    private ErrorMessage errorMessage;
    @Ignore
    private int newChatMessagesCount;

    public ChatMessage() {
    }

    /**
     * Day divider for the day of the given date.
     */
    public ChatMessage(long dateMillis) {
        messageType = DAY_DIVIDER;
        messageDateInMillis = dateMillis;
    }

    /**
     * "New messages" divider showing the given count.
     */
    public ChatMessage(int newMessagesCount) {
        messageType = NEW_MESSAGES_DIVIDER;
        newChatMessagesCount = newMessagesCount;
    }

    /**
     * A message of the current user, written on this device.
     */
    public ChatMessage(MessageBody body, int status) {
        messageType = MESSAGE;
        messageBody = body;
        messageStatus = status;
        messageDateInMillis = System.currentTimeMillis();
        circleId = MyApp.getCurrentCircleId();
        authorUuid = MyApp.getAccount().getUuid();
    }

    /**
     * A message that came from the chat room. The sender is the occupant nick after the "/" of the
     * room address, which is the author's uuid; history messages carry their original date in a
     * delay element.
     */
    public ChatMessage(Message message) {
        messageType = MESSAGE;
        messageStatus = STATUS_SENT;
        id = message.getStanzaId();
        circleId = MyApp.getCurrentCircleId();
        String from = message.getFrom();
        if (from != null && from.contains("/")) {
            authorUuid = from.substring(from.indexOf('/') + 1);
        }
        Date delayTimestamp = DelayInformationManager.getDelayTimestamp(message);
        messageDateInMillis = delayTimestamp != null ? delayTimestamp.getTime() : System.currentTimeMillis();
        messageBody = parseBody(message.getBody());
    }

    private static MessageBody parseBody(String body) {
        MessageBody result = null;
        if (body != null) {
            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                result = gson.fromJson(body, MessageBody.class);
            } catch (JsonParseException e) {
                // A body that is not the JSON of a MessageBody is shown as plain text.
                result = null;
            }
        }
        return result != null ? result : new MessageBody(body);
    }

    //- - - - -    database * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    /**
     * A message that is already stored under the same stanza id (one loaded again with the room's
     * history) reuses its row and keeps its stored body, files and points.
     */
    @Override
    public void save() {
        boolean bodyStored = false;
        if (getDbId() == null && id != null) {
            List<ChatMessage> messages = find(ChatMessage.class, "ID = ?", new String[]{id}, null, "DB_ID", "1");
            for (ChatMessage message : messages) {
                setDbId(message.getDbId());
                if (messageBody != null && message.getMessageBody() != null) {
                    messageBody.setDbId(message.getMessageBody().getDbId());
                    bodyStored = true;
                }
            }
        }
        // The body row must exist before the message can refer to it.
        if (messageBody != null && !bodyStored)
            messageBody.save();
        super.save();
    }

    @Override
    public void delete() {
        if (messageBody != null)
            messageBody.delete();
        super.delete();
    }

    public static void saveList(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            message.save();
        }
    }

    /**
     * Files and points of a message body live in their own tables, so they are read back here.
     */
    private static List<ChatMessage> initializeBodies(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            if (message.messageBody == null) {
                message.messageBody = new MessageBody();
            } else {
                message.messageBody.initializeFiles();
                message.messageBody.initializeCoordinates();
            }
        }
        return messages;
    }

    /**
     * The newest page of the current circle's messages, newest first, read off the main thread and
     * delivered on it.
     */
    public static Observable<List<ChatMessage>> getAllMessagesByDateDescFromDbAsync() {
        long currentCircleId = MyApp.getCurrentCircleId();
        return Observable.fromCallable(() -> initializeBodies(find(ChatMessage.class, "CIRCLE_ID = ?",
                new String[]{String.valueOf(currentCircleId)}, null, "MESSAGE_DATE_IN_MILLIS DESC", PAGE_SIZE)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The page of the current circle's messages older than the given date, newest first. The
     * caller chooses the threads.
     */
    public static Observable<List<ChatMessage>> getPreviousNormalMessagesFromDb(long messageDateInMillis) {
        long currentCircleId = MyApp.getCurrentCircleId();
        return Observable.fromCallable(() -> initializeBodies(find(ChatMessage.class, "CIRCLE_ID = ? AND MESSAGE_DATE_IN_MILLIS < ?",
                new String[]{String.valueOf(currentCircleId), String.valueOf(messageDateInMillis)}, null,
                "MESSAGE_DATE_IN_MILLIS DESC", PAGE_SIZE)));
    }

    /**
     * The newest stored message of the current circle, or null.
     */
    public static ChatMessage getLastChatMessage() {
        List<ChatMessage> messages = find(ChatMessage.class, "CIRCLE_ID = ?",
                new String[]{String.valueOf(MyApp.getCurrentCircleId())}, null, "MESSAGE_DATE_IN_MILLIS DESC", "1");
        return messages.isEmpty() ? null : messages.get(0);
    }

    //- - - - -    kind, date and status * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    public int getMessageType() {
        return messageType;
    }

    public boolean isUsual() {
        return messageType == MESSAGE;
    }

    /**
     * A message that is in the room, sent by this device or received.
     */
    public boolean isNormal() {
        return isUsual() && messageStatus == STATUS_SENT;
    }

    public boolean isDivider() {
        return messageType == DAY_DIVIDER || messageType == NEW_MESSAGES_DIVIDER;
    }

    public boolean isDayDivider() {
        return messageType == DAY_DIVIDER;
    }

    public boolean isNewMessagesDivider() {
        return messageType == NEW_MESSAGES_DIVIDER;
    }

    public long getMessageDateInMillis() {
        return messageDateInMillis;
    }

    public void setMessageDateInMillis(long messageDateInMillis) {
        this.messageDateInMillis = messageDateInMillis;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public boolean isStatusSending() {
        return messageStatus == STATUS_SENDING;
    }

    public boolean isTimeoutForSendingPassed() {
        return System.currentTimeMillis() - messageDateInMillis > SENDING_TIMEOUT_MILLIS;
    }

    public int getNewChatMessagesCount() {
        return newChatMessagesCount;
    }

    public void setNewChatMessagesCount(int newChatMessagesCount) {
        this.newChatMessagesCount = newChatMessagesCount;
    }

    public String getTimeText() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(messageDateInMillis));
    }

    public String getDayText() {
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(messageDateInMillis));
    }

    //- - - - -    identity and author * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    public String getId() {
        return id;
    }

    public void setId(String stanzaId) {
        this.id = stanzaId;
    }

    /**
     * The same message sent from this device comes back from the room with its stanza id.
     */
    public boolean isEqualMessage(ChatMessage chatMessage) {
        return id != null && id.equals(chatMessage.getId());
    }

    public String getAuthorUuid() {
        return authorUuid;
    }

    /**
     * The author from the stored users, or an empty user with id 0 when the author is unknown.
     */
    public JUser getAuthor() {
        List<JUser> users = authorUuid == null ? null : find(JUser.class, "UUID = ?", new String[]{authorUuid}, null, null, "1");
        return users == null || users.isEmpty() ? new JUser() : users.get(0);
    }

    public String getAuthorName() {
        String name = getAuthor().getName();
        return name != null ? name : MyApp.getInstance().getString(R.string.data_unknown);
    }

    //- - - - -    content * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public String getMessageText() {
        return messageBody != null ? messageBody.getMessageText() : null;
    }

    public List<Long> getIssueIdList() {
        return messageBody.getIssues();
    }

    public ChatMessageReference getReference() {
        return messageBody.getReference();
    }

    public String getReferenceStringMessage() {
        return messageBody.getReferenceMessage();
    }

    public String getReferenceUserName() {
        return messageBody.getReferenceUserName();
    }

    public String getReferenceMessageId() {
        return messageBody.getReferenceMessageId();
    }

    public List<ChatMessageFile> getAllFiles() {
        return messageBody.getAllFiles();
    }

    public List<ChatMessageFile> getPhotoList() {
        return messageBody.getPhotoList();
    }

    public List<ChatMessageFile> getVideoList() {
        return messageBody.getVideoList();
    }

    public List<ChatMessageFile> getAudioList() {
        return messageBody.getAudioList();
    }

    public List<ChatMessageFile> getFilesList() {
        return messageBody.getFilesList();
    }

    public List<ChatMessagePoint> getCoordinates() {
        return messageBody.getCoordinates();
    }

    //- - - - -    sending error * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    public void setErrorMessage(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
        this.parsedErrorMessage = errorMessage.getParsedError();
        this.detailedErrorMessage = errorMessage.getDetailedError();
    }

    /**
     * After a restart only the stored texts of the error are left, so it is rebuilt from them.
     */
    public ErrorMessage getErrorMessage() {
        if (errorMessage == null) {
            errorMessage = new ErrorMessage(getParsedErrorMessage(), detailedErrorMessage, null, parsedErrorMessage != null);
        }
        return errorMessage;
    }

    public String getParsedErrorMessage() {
        return parsedErrorMessage != null ? parsedErrorMessage : MyApp.getInstance().getString(R.string.data_unknown);
    }
}
