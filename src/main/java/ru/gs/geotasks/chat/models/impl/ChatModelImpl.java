/*
 * Runs the chat for one organization as an XMPP multi-user room, and tracks who is online and who
 * is typing. The constructor builds the connection and loads the local user directory, then calls
 * refreshChatConnection. That either refreshes users over REST through updateUsers or goes
 * straight to connectToChat, which connects, logs in, joins the room, reads the queued history and
 * then attaches the live listeners. mSubscription is non-null while one of these pipelines runs,
 * so new attempts are skipped until it clears. setChatEventsListener has to run before a
 * connection completes, because the completion callbacks and the message listener use
 * mChatEventsListener and mMessageListener.
 */
package ru.gs.geotasks.chat.models.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MUCNotJoinedException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import retrofit.mime.TypedFile;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.annotation.NotMainThread;
import ru.gs.geotasks.chat.interfaces.ChatEventsListener;
import ru.gs.geotasks.chat.models.ChatModel;
import ru.gs.geotasks.issue.fieldblocks.media.FileInformation;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.rest.receive.FileUploadAnswer;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.FileInstance;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.ChatMessageFile;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.exceptions.Exc;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatModelImpl implements ChatModel {

    public static final int USER_PRINTING_DELAY = 3500;

    public static final int SEND_PRINTING_EVENT_TIMEOUT = 3000;

    /**
     * Presence status that marks a typing event; sendPrintingEventToChat sends it and the
     * participant listener in setListenersToChat matches it.
     */
    public static final String PRINTING = "printing";

    private ChatEventsListener mChatEventsListener;

    private AbstractXMPPConnection mConnection;

    private MultiUserChat mMultiUserChat;

    private MessageListener mMessageListener;

    private Subscription mSubscription;

    private MyConnectionListener mMyConnectionListener;

    /**
     * Messages whose send failed with NotConnectedException; MyConnectionListener.connected
     * resends them, and a successful send removes them.
     */
    private LinkedList<ChatMessage> mNotSentMessages = new LinkedList<>();

    /**
     * Every known user keyed by uuid, filled in the constructor. Room nicknames are account uuids,
     * so participant strings are resolved to users through this map.
     */
    private Map<String, JUser> mAllUsersMap = new HashMap<>();

    /**
     * Users currently in the room, keyed by uuid. setUpOnlineUsersListByUuid rebuilds it after
     * each connect, and participant join and leave events update it.
     */
    private Map<String, JUser> mOnlineUsersMap = new HashMap<>();

    private long mOrganizationId;

    /**
     * Delay in milliseconds before a retry, both for the user refresh and for the chat connection.
     */
    private final long TIMEOUT = 5000;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so every callback
     * posted through it runs on that thread.
     */
    private Handler mLocalMainThreadHandler;

    /**
     * createConnection runs first, so mConnection and mMultiUserChat exist before the async user
     * load calls refreshChatConnection. If the user load fails, onError does nothing and no
     * connection attempt starts from here.
     */
    public ChatModelImpl(long organizationId) {
        mOrganizationId = organizationId;
        mLocalMainThreadHandler = new Handler();

        createConnection();
        JUser.getUsersAsync().subscribe(new Subscriber<ArrayList<JUser>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ArrayList<JUser> jUsers) {
                for(JUser user : jUsers) {
                    mAllUsersMap.put(user.getUuid(), user);
                }
                refreshChatConnection();
            }
        });
    }

    /**
     * The message listener built here is only added to the room in setListenersToChat. A room
     * already set up keeps the listener that was current at that moment.
     */
    @Override
    public void setChatEventsListener(ChatEventsListener chatEventsListener) {
        mChatEventsListener = chatEventsListener;

        createMessageListener(chatEventsListener);
    }

    /**
     * Smack calls the listener on its own thread. The message is wrapped in a ChatMessage there,
     * and delivery is posted to a Handler bound to the thread that called setChatEventsListener.
     */
    private void createMessageListener(ChatEventsListener chatEventsListener) {
        Handler handler = new Handler();

        mMessageListener = (message) -> {
            ChatMessage chatMessage = new ChatMessage(message);

            handler.post(() -> chatEventsListener.onMessageReceived(chatMessage));
        };
    }

    /**
     * Builds an unconnected TCP connection that requires TLS, plus the room object for this
     * organization. The room address comes from a string template filled with the organization id
     * and the chat service name. Each call replaces both fields and registers a new
     * MyConnectionListener.
     */
    private void createConnection() {
        XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();
        configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        configBuilder.setServiceName(ServerFactory.getChatService());
        configBuilder.setHost(ServerFactory.getChatUrl());
        configBuilder.setPort(ServerFactory.getChatPort());
        // Appending the current time to the token gives each new connection a different resource.
        configBuilder.setResource(MyApp.getAccount().getToken() + "_" + System.currentTimeMillis());

        configBuilder.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        mConnection = new XMPPTCPConnection(configBuilder.build());

        mMultiUserChat = MultiUserChatManager.getInstanceFor(mConnection)
                .getMultiUserChat(String.format(MyApp.getInstance().getString(R.string.chat_room_name_template),
                        mOrganizationId, ServerFactory.getChatService()));

        mMyConnectionListener = new MyConnectionListener();
        mConnection.addConnectionListener(mMyConnectionListener);
    }

    /**
     * Does nothing when offline or when another pipeline holds mSubscription. After initialDelay
     * it makes a blocking REST call for the users of the current circle, drops system users and
     * saves the list. It then connects at once, or retries the whole refresh after TIMEOUT on
     * error.
     */
    private void updateUsers(long initialDelay) {
        if(!MyApp.getInstance().isNetworkStateOnline()) return;

        if(mSubscription != null) return;

        mSubscription = Observable.timer(initialDelay, TimeUnit.MILLISECONDS)
                .flatMap(nonImportantValue -> {
                    return Observable.from(Rest.issues.getUsersByCircle(MyApp.getCurrentCircleId()));
                })
                .filter(jUser -> !jUser.isSystem())
                .toList()
                .doOnNext(JUser::saveList)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<JUser>>() {
                    @Override
                    public void onCompleted() {
                        // mSubscription must be cleared before connectToChat, because
                        // connectToChat returns early while it is non-null.
                        mSubscription = null;
                        connectToChat(0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSubscription = null;
                        Exc.format(e);
                        ThrowableExtension.printStackTrace(e);
                        refreshChatConnectionWithDelay(true);
                    }

                    @Override
                    public void onNext(List<JUser> userList) {

                    }
                });
    }

    /**
     * Leaves the room, disconnects if needed and builds a fresh unconnected connection and room in
     * the background. Connecting again is left to a later connectToChat.
     */
    @Override
    public void disconnectAndRecreateChat() {
        Observable.create(subscriber -> {
                    try {
                        changeChatStateInternal(false);
                        if(mConnection.isConnected()) {
                            mConnection.disconnect();
                        }
                        createConnection();
                    } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                        subscriber.onError(e);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Exc.format(e);
                        ThrowableExtension.printStackTrace(e);
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    @Override
    public boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }

    @Override
    public void networkStateChanged() {
        refreshChatConnection();
    }

    /**
     * Queued messages are resent when MyConnectionListener sees the connection come up.
     */
    public void addMessageToQueueForSend(ChatMessage message) {
        mNotSentMessages.add(message);
    }

    /**
     * The stanza id becomes the message id, and the message is saved before any network work, so
     * it stays stored even if sending fails. Each attachment is uploaded and registered in the
     * chat before the text goes out. If offline, the message fails with UnknownHostException.
     * NotConnectedException puts the message in the resend queue. doOnError stores the error text
     * on the message, and the UI listener is then told the send failed.
     */
    @Override
    public void sendMessage(ChatMessage chatMessage) {
        Observable.<Object>create((subscriber) -> {
                    Message message = new Message();
                    chatMessage.setId(message.getStanzaId());
                    chatMessage.save();

                    String tempFilePath = null;
                    boolean tempFileCopied = false;

                    try {
                        if (MyApp.getInstance().isNetworkStateOnline()) {
                            // Example: a path already under the app's chat/media directory is
                            // uploaded as it is, while a content Uri string is first copied there
                            // by copyFileToApplicationDir.
                            for(ChatMessageFile chatMessageFile : chatMessage.getAllFiles()) {

                                File appDir = MyApp.getInstance().getExternalFilesDir("/chat/media/");

                                if(appDir == null || !chatMessageFile.getPath().contains(appDir.getAbsolutePath())) {
                                    tempFilePath = copyFileToApplicationDir(chatMessageFile);
                                    tempFileCopied = true;
                                } else {
                                    tempFilePath = chatMessageFile.getPath();
                                    tempFileCopied = false;
                                }
                                if (tempFilePath != null) {
                                    FileUploadAnswer fileUploadAnswer = Rest.issues.uploadFile(new TypedFile(FileInformation.getMimeType(tempFilePath), new File(tempFilePath)));
                                    // Only the first uuid in the upload answer is used.
                                    String fileUuid = fileUploadAnswer.data[0];

                                    FileInstance fileInstance = FileInstance.builder()
                                            .setUuid(fileUuid)
                                            .setName(FileInformation.getFileName(tempFilePath))
                                            .setFileTypeId(chatMessageFile.getFileTypeId())
                                            .build();

                                    FileInstance fileInstanceWithId = Rest2.apiService.registerFileInChat(fileInstance).execute().body();

                                    chatMessageFile.setId(fileInstanceWithId.getId());
                                    chatMessageFile.setPath(tempFilePath);
                                    chatMessageFile.setName(FileInformation.getFileName(tempFilePath));
                                    chatMessageFile.save();
                                    // Clearing the path after a finished upload means the catch
                                    // block below only deletes the copy of the attachment still in
                                    // progress, never one already registered.
                                    tempFilePath = null;
                                } else {
                                    throw new IOException("Cannot copy file");
                                }
                            }

                            message.setBody(chatMessage.getMessageBody().toString());

                            mMultiUserChat.sendMessage(message);
                            subscriber.onNext(chatMessage);
                            subscriber.onCompleted();

                        } else {
                            // The message is not queued in this branch, so only a connection lost
                            // while sending leads to an automatic resend.
                            subscriber.onError(new UnknownHostException(MyApp.getInstance().getString(R.string.exception_no_connection)));
                        }
                    } catch (SmackException.NotConnectedException e) {
                        ThrowableExtension.printStackTrace(e);
                        Exc.format(e);
                        subscriber.onError(new UnknownHostException(MyApp.getInstance().getString(R.string.exception_bad_connection)));
                        addMessageToQueueForSend(chatMessage);
                    } catch (Exception e) {
                        // Only files this call copied are deleted; an original already inside the
                        // media directory is kept.
                        if(tempFilePath != null && tempFileCopied) {
                            new File(tempFilePath).delete();
                        }
                        subscriber.onError(e);
                    }
                }
        ).doOnError(throwable -> {
                    chatMessage.setErrorMessage(Exc.format(throwable));
                    chatMessage.save();
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mChatEventsListener.onMessageSendingError(chatMessage);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Removing a message that is not queued leaves the list unchanged.
                        mNotSentMessages.remove(chatMessage);
                    }
                });
    }

    @Override
    public Observable<List<ChatMessage>> loadPreviousMessagesFromDb(long firstMessageDateInMillis) {
        return ChatMessage.getPreviousNormalMessagesFromDb(firstMessageDateInMillis);
    }

    @Override
    public void refreshChatConnection() {
        refreshChatConnectionWithDelay(false);
    }

    /**
     * Does nothing without an account. A delay of TIMEOUT (5000 ms) is used only for retries after
     * a failed user refresh. When users need refreshing, updateUsers runs first and connects once
     * it completes.
     */
    private void refreshChatConnectionWithDelay(boolean withDelay) {
        if(MyApp.getAccount() == null) return;

        long timeout = withDelay ? TIMEOUT : 0;

        if(needUpdateUsers()) {
            updateUsers(timeout);
        } else {
            connectToChat(timeout);
        }
    }

    /**
     * Expects a non-null account, which refreshChatConnectionWithDelay checks. A refresh is needed
     * when the account has no uuid, its token has expired, or any stored non-deleted user has no
     * uuid.
     */
    private boolean needUpdateUsers() {
        if(MyApp.getAccount().getUuid() == null || (MyApp.getAccount().tokenExpired()) ) return true;

        List<JUser> userList = JUser.getNotDeletedUsers();

        for(JUser jUser : userList) {
            if(jUser.getUuid() == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Guarded like updateUsers. The timer emits one ignored value after the delay, and only then
     * does concatWith run connectToChatInternal in the background. On failure it refreshes the
     * token synchronously and rebuilds the connection, then retries after TIMEOUT. A failed token
     * refresh still takes the retry path.
     */
    private void connectToChat(long delay) {
        if(!MyApp.getInstance().isNetworkStateOnline()) return;

        if(mSubscription != null) return;

        mSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .concatWith(Observable.create(subscriber -> {
                    try {
                        connectToChatInternal();
                        subscriber.onCompleted();
                    } catch (SmackException | IOException | XMPPException e) {
                        try {
                            Rest2.refreshTokenSync();
                            disconnectAndRecreateChat();
                        } catch (IOException ignore) {
                        }

                        subscriber.onError(e);
                    }
                })
                ).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        // mSubscription is cleared first because loadChatHistory sets it again for
                        // the history pipeline.
                        mSubscription = null;
                        mChatEventsListener.onChatConnectedSuccessfully();
                        // Occupants are "room/nick" strings, and the nick is the account uuid used
                        // in joinToChat.
                        setUpOnlineUsersListByUuid(mMultiUserChat.getOccupants());

                        loadChatHistory();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSubscription = null;
                        Exc.format(e);
                        ThrowableExtension.printStackTrace(e);
                        connectToChat(TIMEOUT);
                    }

                    @Override
                    public void onNext(Long nonImportantValue) {
                    }
                });
    }

    /**
     * Runs in the background at the end of loadChatHistory, after the queued messages have been
     * read with nextMessage. Typing presences from unknown users or from the current account are
     * ignored, and the others are posted to the handler thread.
     */
    private void setListenersToChat() {
        mMultiUserChat.addParticipantListener((presence) -> {
            if (presence.getType() == Presence.Type.available) {
                if(presence.getStatus() != null && presence.getStatus().equals(PRINTING)) {
                        String  uuid = getUuidFromParticipantString(presence.getFrom());
                        if(uuid != null) {
                            JUser user = mAllUsersMap.get(uuid);
                            if (user != null && !user.getUuid().equals(MyApp.getAccount().getUuid())) {
                                Log.d(toString(), "presence received, user = " + user.getName());
                                mLocalMainThreadHandler.post(() -> mChatEventsListener.onUserTypingEventReceived(user));
                            }
                    }
                }
            }
        });

        mMultiUserChat.addParticipantStatusListener(new MyParticipantStatusListener());

        mMultiUserChat.addMessageListener(mMessageListener);
    }

    /**
     * Each nextMessage(50) waits up to 50 ms for a queued room message, so the loop ends after the
     * first 50 ms with no message. MUCNotJoinedException still lets the list collected so far,
     * possibly empty, be emitted. The live listeners are attached either way.
     */
    private void loadChatHistory() {
        mSubscription = Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                List<ChatMessage> historyMessages = new LinkedList<>();
                try {
                    Message oneMessage = mMultiUserChat.nextMessage(50);
                    while (oneMessage != null){
                        ChatMessage chatMessage = new ChatMessage(oneMessage);
                        historyMessages.add(chatMessage);
                        chatMessage.getMessageBody().setDbId(null);
                        oneMessage = mMultiUserChat.nextMessage(50);
                    }
                    ChatMessage.saveList(historyMessages);
                } catch (MUCNotJoinedException e) {
                     ThrowableExtension.printStackTrace(e);
                }

                subscriber.onNext(historyMessages);
                subscriber.onCompleted();
                setListenersToChat();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ChatMessage>>() {
                    @Override
                    public void onCompleted() {
                        mSubscription = null;
                        mChatEventsListener.setOnlineUsersList(getUsersListFromMap(mOnlineUsersMap));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<ChatMessage> messages) {
                        // Messages are collected in arrival order and reversed before the listener
                        // gets them, so it receives them newest first.
                        Collections.reverse(messages);
                        mChatEventsListener.onChatHistoryLoaded(messages);
                    }
                });
    }

    /**
     * Copies an attachment into the app's chat/media directory and returns the copy's absolute
     * path, or null if the source could not be opened or read. A path starting with "/" is read as
     * a file and keeps its own name. Any other path is parsed as a content Uri, and its display
     * name is taken from the content resolver.
     */
    private String copyFileToApplicationDir(ChatMessageFile chatMessageFile) {

        byte[] imageDataArray = new byte[1024];

        try {
            String fileName;
            InputStream in ;
            if(chatMessageFile.getPath().startsWith("/")) {
                fileName = FileInformation.getFileName(chatMessageFile.getPath());
                in = new FileInputStream(new File(chatMessageFile.getPath()));
            } else {
                Uri fileUri = Uri.parse(chatMessageFile.getPath());
                Cursor returnCursor =
                        MyApp.getInstance().getContentResolver().query(fileUri, null, null, null, null);

                if(returnCursor != null) {
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = returnCursor.getString(nameIndex);
                    returnCursor.close();
                } else {
                    fileName = FileInformation.getFileName(chatMessageFile.getPath());
                }

                // The index is taken before the replacements, and each one swaps one character for
                // one character, so it still points at the extension dot. Example: "my
                // photo.v2.jpg" has its last dot at 11, becomes "my_photo_v2_jpg", and then
                // "my_photo_v2.jpg".
                int pointIndex = fileName.lastIndexOf(".");
                fileName = fileName.replace(" ", "_").replace(".", "_").replace("!", "_").replace("~", "_");

                if (pointIndex >= 0) {
                    fileName = fileName.substring(0, pointIndex) + "." + fileName.substring(pointIndex + 1, fileName.length());
                }


                in = MyApp.getInstance().getContentResolver().openInputStream(fileUri);
            }

            if (in != null) {
                File tmpFileFile = new File(MyApp.getInstance().getBaseContext().getExternalFilesDir("/chat/media/"), fileName);

                OutputStream out = new FileOutputStream(tmpFileFile);

                try {
                    int readValue = in.read(imageDataArray);
                    // Each pass writes only the readValue bytes actually read into the 1024-byte
                    // buffer; the loop ends at end of stream, where read returns -1.
                    while(readValue > 0) {
                        byte []truncImageDataArray = Arrays.copyOfRange(imageDataArray,0,Math.max(0,readValue));
                        out.write(truncImageDataArray);
                        readValue = in.read(imageDataArray);
                    }

                    return tmpFileFile.getAbsolutePath();
                } catch (IOException e) {
                    // A partly written copy is deleted so that no truncated file is left behind;
                    // the method then returns null.
                    tmpFileFile.delete();
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (IOException exc) {
            Exc.format(exc);
            ThrowableExtension.printStackTrace(exc);
        };

        return null;
    }

    /**
     * Connects, logs in with the account uuid and token only if not already authenticated, then
     * joins the room. Any failure goes to the retry handling in connectToChat.
     */
    private void connectToChatInternal() throws SmackException, IOException, XMPPException {
        mConnection.connect();

        if(!mConnection.isAuthenticated()) {
            mConnection.login(MyApp.getAccount().getUuid(), MyApp.getAccount().getToken());
        }

        changeChatStateInternal(true);
    }

    /**
     * Asks the server only for history newer than the last stored message plus 1000 ms; for
     * example, a last message at 1,000,000 ms gives since 1,001,000 ms. With no stored message the
     * default history request is used. The nick is the account uuid, and the join waits up to 5000
     * ms.
     */
    @NotMainThread
    private void joinToChat() throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        DiscussionHistory discussionHistory = new DiscussionHistory();

        ChatMessage chatMessage = ChatMessage.getLastChatMessage();

        if(chatMessage != null) {
            discussionHistory.setSince(new Date(chatMessage.getMessageDateInMillis() + 1000));
        }

        mMultiUserChat.join(MyApp.getAccount().getUuid(), null, discussionHistory, 5000);
    }

    /**
     * A nick is taken only when an occupant string has exactly one "/", and only uuids found in
     * mAllUsersMap are kept. The current user is then added even if missing from the occupants, as
     * long as they are known.
     */
    private void setUpOnlineUsersListByUuid(List<String> fromList) {
        mOnlineUsersMap.clear();

        Observable.from(fromList)
                .map((s) -> {
                    String[] uuid = s.split("/");

                    return uuid.length == 2 ? uuid[1] : null;
                })
                .filter(uuid -> uuid != null)
                .forEach(uuid -> {
                    JUser user = mAllUsersMap.get(uuid);
                    if(user != null) {
                        mOnlineUsersMap.put(uuid, user);
                    }
                });

        String myUuid = MyApp.getAccount().getUuid();
        if ( mOnlineUsersMap.get(myUuid) == null) {
            JUser currentUser = mAllUsersMap.get(myUuid);
            if(currentUser != null) {
                mOnlineUsersMap.put(currentUser.getUuid(), currentUser);
            }
        }
    }

    /**
     * Returns a new list, so later map changes do not alter lists already handed out.
     */
    private ArrayList<JUser> getUsersListFromMap(Map<String, JUser> usersMap) {
        return new ArrayList<>(usersMap.values());
    }

    @Override
    public ArrayList<JUser> getOnlineUsers() {
        return getUsersListFromMap(mOnlineUsersMap);
    }

    /**
     * Runs on the calling thread and sends a presence addressed to the room. When disconnected,
     * the failure is only printed.
     */
    @Override
    public void sendPrintingEventToChat() {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(PRINTING);
        presence.setTo(mMultiUserChat.getRoom());
        try {
            mConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
           ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Runs the join or leave in the background; on failure it restarts the whole connect sequence
     * through refreshChatConnection.
     */
    @Override
    public void changeChatState(boolean needJoin) {
        Observable.create(subscriber -> {
            try {
                changeChatStateInternal(needJoin);
            } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                ThrowableExtension.printStackTrace(e);
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshChatConnection();
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    /**
     * Joining happens only if the room is not already joined, so repeated calls are harmless. A
     * leave while disconnected is only printed, but join errors are thrown to the caller.
     */
    @NotMainThread
    private void changeChatStateInternal(boolean needJoin) throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        if(needJoin) {
            if(!mMultiUserChat.isJoined()) {
                joinToChat();
            }
        } else {
            try {
                mMultiUserChat.leave();
            } catch (SmackException.NotConnectedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * True while updateUsers, connectToChat or loadChatHistory has a pipeline pending.
     */
    @Override
    public boolean isModelInProcess() {
        return mSubscription != null;
    }

    /**
     * Unknown uuids are ignored; otherwise the whole online list is pushed to the listener again.
     */
    private void addOnlineUser(String from) {
        String  uuid = getUuidFromParticipantString(from);
        if(uuid != null) {
            JUser user = mAllUsersMap.get(uuid);
            if (user != null) {
                mOnlineUsersMap.put(uuid, user);
                mChatEventsListener.setOnlineUsersList(getUsersListFromMap(mOnlineUsersMap));
            }
        }
    }

    /**
     * The listener is notified even if the uuid was not in the map.
     */
    private void deleteOnlineUser(String from) {
        String  uuid = getUuidFromParticipantString(from);
        if(uuid != null) {
            mOnlineUsersMap.remove(uuid);
            mChatEventsListener.setOnlineUsersList(getUsersListFromMap(mOnlineUsersMap));
        }
    }

    /**
     * Example: "room@service/abc" gives "abc", while "room@service" or "a/b/c" gives null.
     */
    private String getUuidFromParticipantString(String participant) {
        String[] uuid = participant.split("/");

        return uuid.length == 2 ? uuid[1] : null;
    }

    /**
     * Smack reports joins and leaves on its own thread, so the map updates and listener calls are
     * posted to mLocalMainThreadHandler.
     */
    private class MyParticipantStatusListener extends DefaultParticipantStatusListener {

        @Override
        public void joined(String from) {
            mLocalMainThreadHandler.post(() -> addOnlineUser(from));
        }

        @Override
        public void left(String from) {
            mLocalMainThreadHandler.post(() -> deleteOnlineUser(from));
        }
    }

    private class MyConnectionListener extends AbstractConnectionListener {

        /**
         * Tells the UI first, then reconnects only while the device reports the network as online.
         */
        @Override
        public void connectionClosedOnError(Exception e) {
            mLocalMainThreadHandler.post(() -> {
                mChatEventsListener.onConnectionClosedOnError();
                if(MyApp.getInstance().isNetworkStateOnline()){
                    refreshChatConnection();
                }
            });
        }

        @Override
        public void connected(XMPPConnection connection) {
            // Each sendMessage starts its own background send, and a successful one removes the
            // message from the queue later on the main thread.
            if(!mNotSentMessages.isEmpty()) {
                for(ChatMessage message : mNotSentMessages) {
                    sendMessage(message);
                }
            }
        }
    }
}
