/*
 * Contract the chat screen's view layer calls into. It carries lifecycle events relayed from the
 * fragment, then user actions such as typing, attaching or removing users, sending text and
 * handling the quoted reply message.
 */
package ru.gs.geotasks.chat.presenters;

import ru.gs.geotasks.chat.views.ChatView;
import ru.gs.geotasks.tables.JUser;

public interface ChatPresenter {
    void onViewCreated();
    void onResume();
    void onPause();
    void onViewDestroyed();
    void setChatView(ChatView chatView);
    void onCreateOptionsMenu();
    void onUserTyping();
    void onAttachedUserAdded(JUser user);
    void onAttachedUserRemoved(JUser user);
    void sendMessage(String text);
    void onMessageForAnswerDeleted();
    void onMessageForAnswerClick();
    void showAllAttachments();
}
