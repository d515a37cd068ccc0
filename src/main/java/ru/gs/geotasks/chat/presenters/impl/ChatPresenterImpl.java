/*
 * Presenter for the chat screen. It keeps an in-memory list of chat messages with the newest at
 * index 0, hands that list to a RecyclerView adapter, and reacts to three sources: model callbacks
 * (connection, incoming messages, history, send errors, online users), adapter clicks, and network
 * changes. setChatView must run before onViewCreated and onResume, because both use the view.
 * onPause and onViewDestroyed post delayed runnables on a Handler that leave or disconnect the
 * chat, and onResume and onViewCreated cancel them if the screen returns in time. Outgoing
 * messages are built from attachments held in a MediaDataKeeper, and a "new messages" divider
 * entry is placed in the list by insertOrUpdateNewMessagesDivider.
 */
package ru.gs.geotasks.chat.presenters.impl;

import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.GCM.GcmNotificationMapHandler;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.adapters.ChatRecyclerViewAdapter;
import ru.gs.geotasks.chat.adapters.other.ChatAdapterInteractor;
import ru.gs.geotasks.chat.interfaces.ChatEventsListener;
import ru.gs.geotasks.chat.interfaces.OnDataInChatItemClickListener;
import ru.gs.geotasks.chat.models.ChatModel;
import ru.gs.geotasks.chat.presenters.ChatPresenter;
import ru.gs.geotasks.chat.views.ChatView;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issue.commentMediaAddition.MapForCommentLocationActivity;
import ru.gs.geotasks.issue.fieldblocks.media.BitmapViewer.BitmapViewerActivity;
import ru.gs.geotasks.issue.fieldblocks.media.MediaManager;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.ChatMessageFile;
import ru.gs.geotasks.tables.ChatMessagePoint;
import ru.gs.geotasks.tables.ChatMessageReference;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.tables.MessageBody;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.geotasks.utils.media_providers.AllAttachmentsViewerActivity;
import ru.gs.geotasks.utils.media_providers.MediaDataKeeper;
import ru.gs.geotasks.utils.parcelable.ImageDataForFullSizeViewing;
import ru.gs.geotasks.utils.parcelable.ParcelableLong;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements several listener interfaces so one instance can be passed to the model, to the
 * adapter (as interactor and click listener) and to the network receiver.
 */
public class ChatPresenterImpl implements ChatAdapterInteractor, ChatEventsListener, OnDataInChatItemClickListener, ChatPresenter, SystemNetworkChangeReceiver.NetworkChangesReceiver.NetworkChangeReceiverCallback {
    private ChatModel mChatModel;
    private ChatView mChatView;
    private ChatRecyclerViewAdapter mChatRecyclerViewAdapter;
    /**
     * Ordered newest first: the DB load sorts by date descending, sent and received messages go in
     * near index 0, and older pages are appended at the end. It is replaced wholesale after the DB
     * load and after history arrives, then passed to the adapter with setItems.
     */
    private List<ChatMessage> mChatMessageList;
    /**
     * Holds the message being composed: photos, video, sounds, files, points, attached users,
     * issues and the reply reference. It is emptied after each successful send.
     */
    private MediaDataKeeper mMediaDataKeeper;
    private SystemNetworkChangeReceiver.NetworkChangesReceiver mNetworkChangeReceiver;
    /**
     * new Handler() binds to the Looper of the thread that runs the constructor. Because both
     * runnables are kept in fields, removeCallbacks can cancel them before they fire.
     */
    private Handler mMainThreadHandler;
    private Runnable mChatDisconnectRunnable;
    private Runnable mLeaveChatRunnable;
    /**
     * Suffix of the preferences key under which onPause stores the last viewed message date.
     */
    private long mCurrentCircleId;
    /**
     * Wait, in milliseconds, between reaching the first item and removing the divider entry in
     * onFirstItemReached.
     */
    public static final int DELAY_MILLIS = 10000;


    /**
     * Registers itself with the model at once, so model callbacks can arrive before setChatView;
     * the callbacks that touch the view mostly check mChatView or the adapter for null first.
     */
    public ChatPresenterImpl(ChatModel chatModel, long circleId) {
        this.mChatModel = chatModel;
        mChatModel.setChatEventsListener(this);

        mChatMessageList = new ArrayList<>();
        mMediaDataKeeper = new MediaDataKeeper();
        mNetworkChangeReceiver = new SystemNetworkChangeReceiver.NetworkChangesReceiver(this);
        mMainThreadHandler = new Handler();
        // Posted 3 s after onViewDestroyed and cancelled in onViewCreated, so a view that is
        // recreated quickly keeps the existing connection.
        mChatDisconnectRunnable = () -> {
            if (mChatModel != null) {
                mChatModel.disconnectAndRecreateChat();
            }
        };
        // Posted 3 s after onPause and cancelled in onResume, so the chat is only marked inactive
        // when the screen stays paused.
        mLeaveChatRunnable = () -> {
            mChatModel.changeChatState(false);
        };
        mCurrentCircleId = circleId;
    }

    @Override
    public void onResume() {
        // Clears stored notifications for the app-wide current circle id, taken from MyApp rather
        // than mCurrentCircleId, so they do not linger while the chat is visible.
        GcmNotificationMapHandler.removeAllNotificationsFromMap(this.mChatView.getActivity(), 3, MyApp.getCurrentCircleId());
        mNetworkChangeReceiver.register(mChatView.getActivity());
        // If the screen comes back within 3 s of onPause, this cancels the pending
        // changeChatState(false), and the chat is never reported as left.
        mMainThreadHandler.removeCallbacks(mLeaveChatRunnable);

        updateNetworkText();
        // A dropped connection is rebuilt. A live one only has its state switched back to active,
        // which undoes the changeChatState(false) that an earlier pause may have sent.
        if (!mChatModel.isConnected()) {
            mChatModel.refreshChatConnection();
        } else {
            mChatModel.changeChatState(true);

        }
    }

    @Override
    public void setChatView(ChatView chatView) {
        this.mChatView = chatView;
    }

    @Override
    public void onViewCreated() {
        // Cancels a disconnect posted by onViewDestroyed less than 3 s ago, so the model's
        // connection survives a quick view recreation.
        mMainThreadHandler.removeCallbacks(mChatDisconnectRunnable);

        setUpChatDataAndShowToUser();
        // Runs after setUpChatDataAndShowToUser because that call creates the adapter.
        this.mChatRecyclerViewAdapter.displayOnlineUsers(mChatModel.getOnlineUsers());
    }

    @Override
    public void onCreateOptionsMenu() {
        updateNetworkText();
    }

    @Override
    public void onPause() {
        mNetworkChangeReceiver.unregister(mChatView.getActivity());

        if (mChatRecyclerViewAdapter != null) {
            // Saves the adapter's last viewed message date under a per-circle key. commit() writes
            // synchronously before the pause continues, and the save is skipped when no adapter
            // was created.
            MyApp.getInstance().getDefaultPreferences().edit().putLong(ChatMessage.LAST_VIEWED_MESSAGE_DATE_KEY + mCurrentCircleId, mChatRecyclerViewAdapter.getLastItemViewedDate()).commit();
        }
        /* When the last chat fragment stopped if application running in the backround 3 sec we send offline status */
        mMainThreadHandler.postDelayed(mLeaveChatRunnable, 3000);
    }

    @Override
    public void onViewDestroyed() {
        // Nulling the adapter and view makes the pending DB subscription and later model callbacks
        // that check them skip their UI work.
        mChatRecyclerViewAdapter = null;
        mChatView = null;

        /* When all chat fragments destroyed we wait 3 seconds and then close chat connect. */
        mMainThreadHandler.postDelayed(mChatDisconnectRunnable, 3000);

        if (mNetworkChangeReceiver != null && mChatView != null) {
            mNetworkChangeReceiver.unregister(mChatView.getActivity());
        }
    }

    @Override
    public void sendMessage(String messageText) {
        // Gathers the typed text and every pending attachment from the keeper into one body,
        // before the check that decides whether it may be sent.
        MessageBody messageBody = new MessageBody();
        messageBody.setMessage(messageText);
        messageBody.setFiles(getAllFilesFromDataKeeper());
        messageBody.setCoordinates(ChatMessagePoint.getChatMessagePointListFromBasePointsList(mMediaDataKeeper.getPointList()));
        messageBody.setUsersIdsListByUsersList(mMediaDataKeeper.getUserList());
        messageBody.setIssuesIdsListByIssuesList(mMediaDataKeeper.getIssueList());
        messageBody.setReference(mMediaDataKeeper.getChatMessageReference());

        // The device location is attached only once the body passes the check, so it is never the
        // only content of a message.
        if (isMessageCanBeSend(messageBody)) {
            messageBody.setUserLocation(MyApp.getLastKnownLocation());
            // The message is created with status 2, the same status the retry action in
            // showNotSentMessageActions restores before resending.
            ChatMessage messageForSend = new ChatMessage(messageBody, 2);
            // The message is inserted at index 0 in both the presenter list and the adapter, so
            // the two stay in step and it appears at the newest position.
            mChatMessageList.add(0, messageForSend);
            mChatRecyclerViewAdapter.addItem(0, messageForSend);
            // The keeper is cleared before the model send, so the next message starts empty
            // whatever the send outcome. That outcome comes back through onMessageReceived,
            // matched by isEqualMessage, or through onMessageSendingError.
            mMediaDataKeeper.clearAll();
            mChatView.onMessageSendingProcessStarted();
            mChatModel.sendMessage(messageForSend);
        } else {
            mChatView.showMessage(R.string.necessary_to_enter_message_text);
        }
    }

    /**
     * Concatenates photos, video, sounds and files in that order, tagging each group with its own
     * fixed type code.
     */
    private ArrayList<ChatMessageFile> getAllFilesFromDataKeeper() {
        ArrayList<ChatMessageFile> chatMessageFilesList = new ArrayList<>();
        chatMessageFilesList.addAll(getFilesListFromPathsList(mMediaDataKeeper.getAllPhotoList(), 1));
        chatMessageFilesList.addAll(getFilesListFromPathsList(mMediaDataKeeper.getVideoList(), 3));
        chatMessageFilesList.addAll(getFilesListFromPathsList(mMediaDataKeeper.getSoundList(), 4));
        chatMessageFilesList.addAll(getFilesListFromPathsList(mMediaDataKeeper.getFileList(), 2));
        return chatMessageFilesList;
    }

    /**
     * True when the text, the files, the coordinates or the issues are non-empty. Attached users
     * or a reply reference alone are not enough: a body with empty text and one attached user
     * returns false, and sendMessage shows a hint instead.
     */
    public boolean isMessageCanBeSend(MessageBody messageBody) {
        if (!messageBody.getMessageText().isEmpty() || !messageBody.getAllFiles().isEmpty() || !messageBody.getCoordinates().isEmpty() || !messageBody.getIssues().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps each path in a ChatMessageFile with the same type code, keeping the input order. An
     * empty path list gives an empty result.
     */
    public ArrayList<ChatMessageFile> getFilesListFromPathsList(ArrayList<String> filePathsList, int fileType) {
        ArrayList<ChatMessageFile> chatMessageFiles = new ArrayList<>();
        for (String filePath : filePathsList) {
            chatMessageFiles.add(new ChatMessageFile(filePath, fileType));
        }
        return chatMessageFiles;
    }

    @Override
    public void showAllAttachments() {
        // Issues are passed to the viewer as ParcelableLong ids rather than as issue objects.
        ArrayList<ParcelableLong> issuesIdsList = new ArrayList<>();
        for (JIssue issue : mMediaDataKeeper.getIssueList()) {
            issuesIdsList.add(new ParcelableLong(issue.getId()));
        }

        AllAttachmentsViewerActivity.Builder builder = new AllAttachmentsViewerActivity.Builder(mChatView.getActivity());
        Intent intent = (builder.putHotPhotosList(mMediaDataKeeper.getHotPhotoList())
                .putPhotosList(mMediaDataKeeper.getPhotoList())
                .putVideoList(mMediaDataKeeper.getVideoList())
                .putSoundsList(mMediaDataKeeper.getSoundList())
                .putFilesList(mMediaDataKeeper.getFileList())
                .putLocationList(mMediaDataKeeper.getPointList())
                .putIssuesList(issuesIdsList)).build();
        // The viewer is started for a result with request code 100, which the activity receives in
        // onActivityResult.
        mChatView.getActivity().startActivityForResult(intent, 100);
    }

    @Override
    public void onAttachedUserRemoved(JUser attachedUser) {
        // Each change to the attached users is followed by a UI refresh, so the view reflects the
        // keeper.
        mMediaDataKeeper.removeUser(attachedUser);
        mChatView.updateMediaKeeperUI(mMediaDataKeeper);
    }

    @Override
    public void onAttachedUserAdded(JUser attachedUser) {
        mMediaDataKeeper.addUser(attachedUser);
        mChatView.updateMediaKeeperUI(mMediaDataKeeper);
    }

    @Override
    public void onUserTyping() {
        // Forwarded straight to the model, which sends a typing event to the chat.
        mChatModel.sendPrintingEventToChat();
    }

    @Override
    public void onMessageForAnswerClick() {
        // The reference is null when no reply is being composed, and then nothing happens.
        // Position 0 is accepted here, so the newest message can be scrolled to and shaken.
        ChatMessageReference messageReference = mMediaDataKeeper.getChatMessageReference();
        if (messageReference != null) {
            int messageReferencePosition = mChatRecyclerViewAdapter.getItemPositionByMessageId(messageReference.getId());
            if (messageReferencePosition >= 0) {
                this.mChatView.scrollToRecyclerViewItemWithShaking(messageReferencePosition, true);
            }
        }
    }

    @Override
    public void onMessageForAnswerDeleted() {
        // Only the keeper's reference is dropped; the view hides its own reply preview.
        mMediaDataKeeper.deleteChatMessageReference();
    }

    private void setUpChatDataAndShowToUser() {
        // The adapter must exist before the keeper fragment is set up, and onViewCreated relies on
        // it right after this returns.
        installAdapterToViewAndSetItems();
        installDataKeeperToView();
    }

    private void installAdapterToViewAndSetItems() {
        // The presenter acts as both the adapter's interactor and its click listener. The current
        // in-memory list is shown at once, before the database result arrives.
        mChatRecyclerViewAdapter = new ChatRecyclerViewAdapter(this, this);
        mChatView.setAdapterToView(mChatRecyclerViewAdapter);
        this.mChatRecyclerViewAdapter.setItems(mChatMessageList);
        // No scheduler is set here, so the thread that runs the callback is chosen by
        // getAllMessagesByDateDescFromDbAsync.
        ChatMessage.getAllMessagesByDateDescFromDbAsync()
                .subscribe(chatMessages -> {
                    // The adapter is null when the view was destroyed before loading finished, and
                    // then the result is dropped.
                    if (mChatRecyclerViewAdapter != null) {
                        // The database result replaces the in-memory list, and the divider is
                        // placed in it before the adapter sees it.
                        mChatMessageList = chatMessages;
                        insertOrUpdateNewMessagesDivider(mChatMessageList);
                        mChatRecyclerViewAdapter.setItems(mChatMessageList);
                    }

                });

    }

    private void installDataKeeperToView() {
        mChatView.setUpDataKeeperFragment(mMediaDataKeeper);
    }

    /**
     * Returns the divider's index in messages, or -1 when there is no divider. It mutates the list
     * in place, inserting a divider or updating the count of an existing one. It needs an adapter
     * and a non-empty list; otherwise it returns -1 at once.
     */
    private int insertOrUpdateNewMessagesDivider(List<ChatMessage> messages) {
        int newMessagesDividerIndex;
        if (mChatRecyclerViewAdapter != null && !messages.isEmpty()) {
            long lastItemViewedDate = mChatRecyclerViewAdapter.getLastItemViewedDate();
            // Nothing has been viewed yet, so every normal message counts as new. The divider is
            // appended at the end, which is the oldest position, unless one is already present.
            if (lastItemViewedDate == 0) { /* User do not read data */
                // Counts every normal message and records the first divider found. Example: normal
                // messages [A, B, C] with no divider give a count of 3, a divider appended at
                // index 3 with C's date, and a return value of 3.
                int newMessagesCount = 0;
                int existingDividerIndex = -1;
                for (int index = 0; index < messages.size(); index++) {
                    ChatMessage chatMessage = messages.get(index);
                    if (chatMessage.isNormal()) {
                        newMessagesCount++;
                    }
                    if (chatMessage.isNewMessagesDivider() && existingDividerIndex < 0) {
                        existingDividerIndex = index;
                    }
                }
                // An existing divider keeps its place and only has its count set to all normal
                // messages.
                if (existingDividerIndex >= 0) {
                    messages.get(existingDividerIndex).setNewChatMessagesCount(newMessagesCount);
                    newMessagesDividerIndex = existingDividerIndex;
                } else {
                    ChatMessage dividerMessage = new ChatMessage(newMessagesCount);
                    dividerMessage.setMessageDateInMillis(messages.get(messages.size() - 1).getMessageDateInMillis()); /* because divider always is on the bottom we sett its date equal date of last normal message   */
                    messages.add(messages.size(), dividerMessage);
                    newMessagesDividerIndex = messages.size() - 1;
                }
            } else {
                // With a known last viewed date, the divider goes right below the oldest message
                // newer than that date.
                boolean dividerExistsInList = false;
                newMessagesDividerIndex = 0;
                int newItemsCount = 0;
                ChatMessage theNewestMessage = null;

                boolean theNewestMessageWasFound = false;
                // In newest-first order, the first normal message is the newest. Every divider
                // seen moves the cutoff to just before its own date, so an existing divider, the
                // last one if several, sets which messages count as new.
                for (ChatMessage message : messages) {
                    if (message.isNormal() && !theNewestMessageWasFound) {
                        theNewestMessage = message;
                        theNewestMessageWasFound = true;
                        continue;
                    }
                    if (message.isNewMessagesDivider()) { /*for optimisation if when previous divider found use its position and its new count ignore last item read date and calculate new item position*/
                        lastItemViewedDate = message.getMessageDateInMillis() - 1;
                    }
                }
                if (theNewestMessage != null) {
                    long newestMessageDate = theNewestMessage.getMessageDateInMillis();
                    // If the newest message is not newer than the cutoff, newItemsCount stays 0
                    // and the method returns -1.
                    if (newestMessageDate > lastItemViewedDate) {
                        // Scans from the oldest entry (end) toward the newest. Meeting a divider
                        // pins its index and resets the count, so only newer messages above it are
                        // counted. Without a divider, the first new message met, the oldest new
                        // one, fixes the index.
                        for (int index = messages.size() - 1; index >= 0; index--) {
                            ChatMessage chatMessage = messages.get(index);
                            if (chatMessage.isNewMessagesDivider()) {
                                newMessagesDividerIndex = index;
                                newItemsCount = 0;
                                dividerExistsInList = true;
                                continue;
                            }
                            if (chatMessage.isNormal() && chatMessage.getMessageDateInMillis() > lastItemViewedDate) {
                                if (newMessagesDividerIndex == 0 && !dividerExistsInList) {
                                    newMessagesDividerIndex = index;
                                }
                                newItemsCount++;
                            }
                        }
                    }
                }
                // Example: cutoff 100 and dates [300, 200, 100, 50]. The scan fixes index 1 (date
                // 200) and counts 2 new messages. A divider dated 200 is inserted at index 2,
                // between the new and the seen messages, and 2 is returned.
                if (newItemsCount > 0) {
                    if (!dividerExistsInList) {
                        ChatMessage dividerMessage = new ChatMessage(newItemsCount);
                        dividerMessage.setMessageDateInMillis(messages.get(newMessagesDividerIndex).getMessageDateInMillis()); /* divider takes the date of the oldest new message */
                        messages.add(newMessagesDividerIndex + 1, dividerMessage);
                        // The index moves past the message to point at the inserted divider.
                        newMessagesDividerIndex++;
                    } else {
                        // An existing divider is reused with its recounted number of new messages.
                        messages.get(newMessagesDividerIndex).setNewChatMessagesCount(newItemsCount);
                    }
                } else { /* when there are no new messages there is no divider, we return -1 */
                    newMessagesDividerIndex = -1;
                }
            }
        } else {
            newMessagesDividerIndex = -1;
        }
        return newMessagesDividerIndex;
    }

    /**
     * Shows one status. Offline: waiting, and online users are cleared. Online but disconnected:
     * connection progress. Connected while the model is busy: history loading progress. Otherwise:
     * the online user count.
     */
    private void updateNetworkText() {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            if (!mChatModel.isConnected()) {
                mChatView.showConnectionProgress();
            } else if (mChatModel.isModelInProcess()) {
                mChatView.showChatHistoryLoadingProgress();
            } else {
                mChatView.updateOnlineUsersCount(mChatModel.getOnlineUsers().size());
            }
        } else {
            mChatView.showConnectionWaiting();
            if (mChatRecyclerViewAdapter != null) {
                mChatRecyclerViewAdapter.clearOnlineUsers();
            }
        }
    }

    @Override
    public void networkStateChanged() {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            mChatView.clearViewTouchState();
            if (!mChatModel.isConnected()) {
                mChatView.showConnectionProgress();
                mChatModel.networkStateChanged();
            } else {
                mChatModel.changeChatState(true);
                updateNetworkText();
                setOnlineUsersList(mChatModel.getOnlineUsers());
            }
        } else {
            mChatModel.disconnectAndRecreateChat();
            mChatView.showConnectionWaiting();
        }
    }

    @Override
    public void onChatConnectedSuccessfully() {
        if (mChatView != null) {
            mChatView.showChatHistoryLoadingProgress();
        }
    }

    @Override
    public void onMessageReceived(ChatMessage message) {
        int newMessagesDividerIndex = -1;
        if (message.getMessageText() != null) {
            Log.d("onMessageReceived", "message = " + message.getMessageText());
        }
        ChatMessage myMessageWhichCameFromServer = null;

        /* When a message returned from the server on is already in the list and our time stamp will be updated */
        for (ChatMessage chatMessage : mChatMessageList) {
            // Only the first usual message equal to the incoming one is updated, taking the
            // server's date and status 1 and being saved. Order in the list does not change, so a
            // full refresh is enough.
            if (chatMessage.isUsual() && message.isEqualMessage(chatMessage)) {
                myMessageWhichCameFromServer = chatMessage;
                chatMessage.setMessageDateInMillis(message.getMessageDateInMillis());
                chatMessage.setMessageStatus(1);
                chatMessage.save();
                break;
            }
        }

        if (myMessageWhichCameFromServer != null) {
            if (mChatRecyclerViewAdapter != null) {
                mChatRecyclerViewAdapter.notifyDataSetChanged();  //because when message is returns date item list will change
            }
        } else {
            // Clears the body's db id before saving the incoming message.
            message.getMessageBody().setDbId(null);
            message.save();
            // New messages go below any outgoing messages still being sent, so those stay at the
            // top. The presenter list is updated even when no adapter exists.
            int positionForMessageAddition = getPositionForNewMessageAddition();
            mChatMessageList.add(positionForMessageAddition, message);
            if (mChatRecyclerViewAdapter != null) {
                // When a divider already exists, its count is recomputed and the list is shifted
                // one item so the visible content holds still. The view jumps to the newest item
                // only when the user has not touched it and is showing the last item.
                if (isDividerExist(mChatMessageList)) { /* Divider already exists: update it */
                    newMessagesDividerIndex = insertOrUpdateNewMessagesDivider(mChatMessageList);
                    mChatRecyclerViewAdapter.addItem(positionForMessageAddition, message);
                    mChatRecyclerViewAdapter.notifyDataSetChanged();
                    mChatView.scrollToTopFromCurrentItem(1);

                    if (mChatView.viewNonTouched() && mChatView.isLastItemInListShowed()) {
                        mChatView.scrollToRecyclerViewItem(0);
                    }
                } else { /* Add a new message and divider */
                    // The touch state selects the case. A touched view gets a divider and the
                    // message without moving. An untouched view away from the last item gets both
                    // and shifts by 2. A view that was never touched and shows the last item
                    // scrolls next to the divider. Any other case adds only the message and
                    // scrolls to 0.
                    if (!mChatView.viewNonTouched()) { /* User touched  on the view but do not watching new items yet */
                        newMessagesDividerIndex = addDivider(positionForMessageAddition);
                        mChatRecyclerViewAdapter.addItem(positionForMessageAddition, message);
                    } else {
                        if (!mChatView.isLastItemInListShowed()) {
                            newMessagesDividerIndex = addDivider(positionForMessageAddition);
                            mChatRecyclerViewAdapter.addItem(positionForMessageAddition, message);
                            mChatView.scrollToTopFromCurrentItem(2);
                        } else {   /* User is viewed all items and exactly watching new coming messages  */
                            if (!mChatView.userTouchedViewAtLeastOneTime()) {
                                newMessagesDividerIndex = addDivider(positionForMessageAddition);
                                mChatRecyclerViewAdapter.addItem(positionForMessageAddition, message);
                                // Example: divider at index 3 scrolls to 2 when nobody is online
                                // and to 1 otherwise.
                                mChatView.scrollToRecyclerViewItem(mChatModel.getOnlineUsers().isEmpty() ? newMessagesDividerIndex - 1 : newMessagesDividerIndex - 2);
                            } else {
                                mChatRecyclerViewAdapter.addItem(positionForMessageAddition, message);
                                mChatView.scrollToRecyclerViewItem(0);
                            }
                        }
                    }
                }
                // Indexes of -1 (no divider) and 0 do not show the come-back button.
                if (newMessagesDividerIndex > 0) {
                    mChatView.showComeBackButtonIfNeeded(newMessagesDividerIndex);
                }
            }
        }
    }

    /**
     * Counts the run of sending messages at the top and stops at the first other one. Example:
     * [sending, sending, received, sending] gives 2.
     */
    private int getPositionForNewMessageAddition() {
        int positionForAddition = 0;
        for (ChatMessage message : mChatMessageList) {
            if (message.isStatusSending()) {
                positionForAddition++;
            } else {
                break;
            }
        }
        return positionForAddition;
    }

    /**
     * Uses isDivider, a different predicate from the isNewMessagesDivider used when placing the
     * divider.
     */
    private boolean isDividerExist(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            if (message.isDivider()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the divider in the presenter list, then gives the adapter that divider at the
     * message's insertion position. Callers add the message itself to the adapter afterwards.
     */
    private int addDivider(int positionForMessageAddition) {
        int newMessagesDividerIndex = insertOrUpdateNewMessagesDivider(mChatMessageList);
        if (newMessagesDividerIndex > 0) {
            mChatRecyclerViewAdapter.addDivider(positionForMessageAddition, mChatMessageList.get(newMessagesDividerIndex));
        }
        return newMessagesDividerIndex;
    }

    @Override
    public void onConnectionClosedOnError() {
        // While the network is up, a reconnect is expected, so progress is shown; otherwise the
        // screen waits for the network.
        if (mChatView != null) {
            if (MyApp.getInstance().isNetworkStateOnline()) {
                mChatView.showConnectionProgress();
            } else {
                mChatView.showConnectionWaiting();
            }
        }
    }

    @Override
    public void onMessageSendingError(ChatMessage message) {
        // Marks the first sending message equal to the failed one with status 3 and saves it. If
        // none matches, nothing changes.
        for (ChatMessage messageFromList : mChatMessageList) {
            if (messageFromList.isStatusSending() && messageFromList.isEqualMessage(message)) {
                messageFromList.setMessageStatus(3);
                messageFromList.save();
                if (mChatRecyclerViewAdapter != null) {
                    mChatRecyclerViewAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onChatHistoryLoaded(List<ChatMessage> chatMessageList) {
        if (mChatView != null) {
            Log.d("onMessageReceived", "chatMessageList.size = " + chatMessageList.size());

            if (!chatMessageList.isEmpty()) {
                // History is put in front of the current list. The loop below then drops entries
                // whose id is null and any entry whose id equals the previously kept one.
                mChatMessageList.addAll(0, chatMessageList);

                List<ChatMessage> tempList = new LinkedList<>();
                String previousMessageId = "";
                // Only adjacent duplicates are removed. Example: ids [a, a, b, null, b] become [a,
                // b], but [a, b, a] keeps all three.
                for (ChatMessage chatMessage : mChatMessageList) {
                    if (chatMessage.getId() != null && !(previousMessageId.equals(chatMessage.getId()))) {
                        tempList.add(chatMessage);
                        previousMessageId = chatMessage.getId();
                    }
                }
                mChatMessageList = tempList;

                // The divider is placed before the list is given to the adapter, so both show it.
                int dividerPosition = insertOrUpdateNewMessagesDivider(mChatMessageList);

                mChatRecyclerViewAdapter.setItems(mChatMessageList);

                if (dividerPosition > 0) {

                    if (mChatView.viewNonTouched() && mChatView.isLastItemInListShowed()) {
                        // Scrolls one item past the divider toward older messages, clamped to the
                        // list. Example: divider 5 in a list of 6 scrolls to 5, since 6 is not
                        // below 6.
                        mChatView.scrollToRecyclerViewItem(dividerPosition + 1 < mChatMessageList.size() ? dividerPosition + 1 : dividerPosition);
                    } else {
                        mChatView.showComeBackButtonIfNeeded(dividerPosition);
                    }
                }
            }
        }

    }

    @Override
    public void onUserTypingEventReceived(JUser user) {
        Log.d("OnlineChatUsers", "onUserTypingEventReceived " + user.getName());
        // Typing events are dropped while no adapter exists.
        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.displayPrintingUser(user);
            Log.d("OnlineChatUsers", "displayPrintingUser " + user.getName());
        }
    }

    @Override
    public void setOnlineUsersList(List<JUser> onlineUsersList) {
        // The count goes to the view and the list to the adapter.
        if (mChatView != null) {
            mChatView.updateOnlineUsersCount(onlineUsersList.size());
            mChatRecyclerViewAdapter.displayOnlineUsers(onlineUsersList);
        }
    }

    @Override
    public void onFirstItemReached() {
        // A fresh Handler is made per call and not stored, so this removal cannot be cancelled.
        // The divider's index is looked up when the runnable fires, not when it is scheduled.
        Handler h = new Handler();
        h.postDelayed(
                () -> {
                    Integer newMessagesDivider = getNewMessagesDividerPosition();
                    if (newMessagesDivider != null) {
                        // intValue() makes this List.remove(int), removing by index; passing the
                        // Integer would call remove(Object) instead.
                        mChatMessageList.remove(newMessagesDivider.intValue());
                        if (mChatRecyclerViewAdapter != null) {
                            mChatRecyclerViewAdapter.removeNewMessagesDivider();
                        }
                    }
                }, DELAY_MILLIS);
    }


    @Override
    public void onLastItemReached() {
        // The oldest loaded message, at the end of the list, is the cursor for loading older ones.
        // The list must not be empty, since get(size - 1) on an empty list throws
        // IndexOutOfBoundsException.
        ChatMessage chatMessageOnTheTop = mChatMessageList.get(mChatMessageList.size() - 1);
        // Loads on a new thread and delivers on the main thread. Older messages are appended at
        // the end, and the adapter gets the whole list again.
        mChatModel.loadPreviousMessagesFromDb(chatMessageOnTheTop.getMessageDateInMillis())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatMessages -> {
                    if (!chatMessages.isEmpty()) {
                        mChatMessageList.addAll(chatMessages);
                        if (mChatRecyclerViewAdapter != null) {
                            mChatRecyclerViewAdapter.setItems(mChatMessageList);
                        }
                    }
                });
    }

    @Override
    public void showNotSentMessageActions(ChatMessage chatMessage) {
        // The dialog shows the parsed error, while the feedback action sends the raw one.
        new MaterialDialog.Builder(mChatView.getActivity())
                .content(chatMessage.getParsedErrorMessage())
                .positiveText(R.string.try_one_more_time)
                .negativeText(R.string.delete_action)
                .neutralText(R.string.report_about_problem)
                .onNeutral((dialog, which) -> {
                    Exc.showFeedbackDialog(mChatView.getActivity(), chatMessage.getErrorMessage());
                })
                .onPositive((dialog, which) -> {
                    // Retrying resets status 2 and resends the same message object.
                    chatMessage.setMessageStatus(2);
                    mChatRecyclerViewAdapter.notifyDataSetChanged();
                    mChatModel.sendMessage(chatMessage);
                })
                .onNegative((dialog, which) -> {
                    // Deleting removes the message from the presenter list, the adapter and
                    // storage.
                    mChatMessageList.remove(chatMessage);
                    mChatRecyclerViewAdapter.deleteItem(chatMessage);
                    chatMessage.delete();
                })
                .cancelable(true)
                .build().show();
    }

    @Override
    public void showMessageGeneralActions(ChatMessage chatMessage) {
        // "Answer" is always item 0, and "copy text" is item 1 only when the message has text, so
        // which maps directly to the switch cases. The list is never empty, because "answer" is
        // always added.
        List<String> actionStrings = new LinkedList<>();
        actionStrings.add(mChatView.getActivity().getString(R.string.answer));
        boolean hasText;

        if (chatMessage.getMessageText() != null && !chatMessage.getMessageText().isEmpty()) {
            hasText = true;
        } else {
            hasText = false;
        }
        if (hasText) {
            actionStrings.add(mChatView.getActivity().getString(R.string.copy_text));
        }
        if (!actionStrings.isEmpty()) {
            String[] errorSendingActionVariants = actionStrings.toArray(new String[actionStrings.size()]);
            boolean finalHasText = hasText;
            new MaterialDialog.Builder(mChatView.getActivity())
                    .items(errorSendingActionVariants)
                    .itemsCallback((dialog, itemView, which, text) -> {
                        switch (which) {
                            case 0: {
                                // Sets the reply reference for the next send. The preview shows
                                // the text, or the attachments label when there is none.
                                mMediaDataKeeper.setChatMessageReference(new ChatMessageReference(chatMessage));
                                mChatView.showViewWithMessageForAnswer(chatMessage.getAuthorName(), finalHasText ? chatMessage.getMessageText() : mChatView.getActivity().getString(R.string.attachments));
                                break;
                            }
                            case 1: {
                                ClipboardManager clipboard = (ClipboardManager) mChatView.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                // Puts the message text on the system clipboard as plain text.
                                ClipData clip = ClipData.newPlainText("Copied Text", chatMessage.getMessageText());
                                clipboard.setPrimaryClip(clip);
                                break;
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns the index of the first message of type 3, or null when there is none; the boxed
     * Integer is used so that absence can be told apart from index 0.
     */
    private Integer getNewMessagesDividerPosition() {
        Integer integer = null;
        for (int index = 0; index < mChatMessageList.size(); index++) {
            if (mChatMessageList.get(index).getMessageType() == 3) {
                integer = index;
                break;
            }
        }
        return integer;
    }

    @Override
    public void onAddressClick(List<ChatMessagePoint> locationList, int position) {
        ArrayList<String> addressesList = new ArrayList<>();
        ArrayList<LatLng> positionList = new ArrayList<>();
        ArrayList<Integer> zoomList = new ArrayList<>();

        // The three lists are filled in the same order, so index i in each describes the same
        // point, and position picks the point shown first.
        for (ChatMessagePoint chatMessagePoint : locationList) {
            addressesList.add(chatMessagePoint.getAddress());
            positionList.add(chatMessagePoint.getLatLng());
            zoomList.add(chatMessagePoint.getZoom());
        }
        Intent intent = MapWithSeveralPointsActivity.getIntent(MapForCommentLocationActivity.class, positionList, addressesList, zoomList, position, false);
        mChatView.getActivity().startActivity(intent);
    }

    @Override
    public void onPhotoClick(List<ChatMessageFile> chatMessageFileList, View photoView, int initialPosition) {
        ArrayList<ImageDataForFullSizeViewing> imageDataList = new ArrayList<>();

        for (ChatMessageFile chatMessageFile : chatMessageFileList) {
            // A local path is used when present; otherwise a URL is built from the file id. The id
            // and name together form the signature.
            String s = chatMessageFile.getPath() == null ? PhotoUrlFactory.getUrlForPhotoInChat(chatMessageFile.getId()) : chatMessageFile.getPath();
            String name = chatMessageFile.getName();
            String signature =  chatMessageFile.getId() + "_" + chatMessageFile.getName();
            imageDataList.add(new ImageDataForFullSizeViewing(s, name, signature));
        }
        Intent subActivity = BitmapViewerActivity.getIntent(mChatView.getActivity(), imageDataList, initialPosition);

        // photoView must be an ImageView, or the cast throws ClassCastException. The thumbnail
        // scale-up animation starting at the view's top-left is only used when the drawable is a
        // BitmapDrawable.
        if (((ImageView) photoView).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) photoView).getDrawable()).getBitmap();
            Bundle scaleBundle = ActivityOptions.makeThumbnailScaleUpAnimation(photoView, bitmap, 0, 0).toBundle();
            mChatView.getActivity().startActivity(subActivity, scaleBundle);
        } else {
            mChatView.getActivity().startActivity(subActivity);
        }
    }

    @Override
    public void onRepliedMessageClick(String referenceId) {
        // Only positions above 0 are scrolled to, so a reply to the newest item does nothing here.
        int positionToScroll = mChatRecyclerViewAdapter.getItemPositionByMessageId(referenceId);
        if (positionToScroll > 0) {
            mChatView.scrollToRecyclerViewItemWithShaking(positionToScroll, false);
        }
    }

    @Override
    public void onCommentAuthorPhotoNameClick(JUser user) {
        // Opens the author's profile unless the user id is 0.
        if (user.getId() != 0) {
            mChatView.getActivity().startActivity(UserActivity.getIntent(mChatView.getActivity(), user));
        }
    }

    @Override
    public void onFileClick(String url, String name) {
        // Looks first at the path where the download manager saves this file name, then in the
        // app's external chat/media folder. If neither exists, it offers a download; otherwise it
        // opens the local file.
        File file = new File(MyApp.getFilePathSavedByDownloadManager(name));
        if (!file.exists()) {
            file = new File(MyApp.getInstance().getBaseContext().getExternalFilesDir("/chat/media/"), name);
        }
        if (!file.exists()) {
            new MaterialDialog.Builder(mChatView.getActivity())
                    .content(R.string.downloading_file_question)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.cancel)
                    .cancelable(true)
                    .onPositive((dialog, which) -> MyApp.runDownloader(mChatView.getActivity(), url, name))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            MediaManager.openMediaFile(mChatView.getActivity(), file.getPath());
        }
    }

    @Override
    public void onUserMentionClick(long id) {
        // Opens the mentioned user's profile by id.
        Context context = mChatView.getActivity();
        context.startActivity(UserActivity.getIntent(context, id));
    }

    @Override
    public void onIssueClick(Long issueId) {
        // Opens the issue browser for the given id.
        mChatView.getActivity().startActivity(IssueBrowseActivity.getIntent(mChatView.getActivity(), issueId));
    }
}
