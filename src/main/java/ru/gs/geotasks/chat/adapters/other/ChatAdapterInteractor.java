/*
 * Callbacks that chat row holders use to request message action menus and to report reaching
 * either end of the list.
 */
package ru.gs.geotasks.chat.adapters.other;

import ru.gs.geotasks.tables.ChatMessage;

public interface ChatAdapterInteractor {
    void showMessageGeneralActions(ChatMessage chatMessage);
    void showNotSentMessageActions(ChatMessage chatMessage);
    void onFirstItemReached();
    void onLastItemReached();
}
