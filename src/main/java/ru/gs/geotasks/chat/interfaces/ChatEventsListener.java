/*
 * Callbacks for chat events: loaded history, incoming messages, the online-user list, a failed
 * send, connection success or error-closure, and a user's typing event.
 */
package ru.gs.geotasks.chat.interfaces;

import java.util.List;

import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.JUser;

public interface ChatEventsListener {
    void onChatHistoryLoaded(List<ChatMessage> messageList);

    void onMessageReceived(ChatMessage message);

    void setOnlineUsersList(List<JUser> userList);

    void onMessageSendingError(final ChatMessage message);

    void onConnectionClosedOnError();

    void onChatConnectedSuccessfully();

    void onUserTypingEventReceived(JUser user);
}
