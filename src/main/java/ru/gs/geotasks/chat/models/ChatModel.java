/*
 * Chat operations: connection state and refreshing, sending messages and typing events, online
 * users, and loading earlier messages from the database. Events are delivered to the
 * ChatEventsListener passed to setChatEventsListener.
 */
package ru.gs.geotasks.chat.models;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.chat.interfaces.ChatEventsListener;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.JUser;

import rx.Observable;

public interface ChatModel {
    boolean isConnected();
    void setChatEventsListener(ChatEventsListener chatEventsListener);
    void sendMessage(ChatMessage message);
    void changeChatState(boolean userChAll);
    void refreshChatConnection();
    ArrayList<JUser> getOnlineUsers();
    boolean isModelInProcess();
    void sendPrintingEventToChat();
    /**
     * The result is an rx Observable, so the load runs only when a subscriber subscribes to it.
     */
    Observable<List<ChatMessage>> loadPreviousMessagesFromDb(long minMessageId);
    void disconnectAndRecreateChat();
    void networkStateChanged();
}
