/*
 * Operations a presenter can call on the chat screen: status titles, short messages, installing
 * the list adapter, scrolling the message list, and queries about whether and how the user has
 * touched the list. It also includes whatever ParentFragmentInteraction declares.
 */
package ru.gs.geotasks.chat.views;

import android.app.Activity;

import ru.gs.geotasks.chat.adapters.ChatRecyclerViewAdapter;
import ru.gs.geotasks.utils.media_providers.MediaDataKeeper;
import ru.gs.geotasks.utils.media_providers.ParentFragmentInteraction;

public interface ChatView extends ParentFragmentInteraction{

    Activity getActivity();
    void showMessage(int messageStringResource);
    void showViewWithMessageForAnswer(String memberName, String message);
    void showConnectionProgress();
    void showChatHistoryLoadingProgress();
    void showConnectionWaiting();
    void updateOnlineUsersCount(int onlineUsersCount);
    void setAdapterToView(ChatRecyclerViewAdapter chatRecyclerViewAdapter);
    void setUpDataKeeperFragment(MediaDataKeeper mediaDataKeeper);
    void scrollToRecyclerViewItem(int position);
    /**
     * dividerPosition is an adapter position; the implementation decides whether the return button
     * is needed.
     */
    void showComeBackButtonIfNeeded(int dividerPosition);
    void onMessageSendingProcessStarted();
    boolean viewNonTouched();
    boolean userTouchedViewAtLeastOneTime();
    void clearViewTouchState();
    void scrollToTopFromCurrentItem(int offset);
    /**
     * Scrolls to an adapter position with an animation; the flag controls whether the return
     * button appears afterwards.
     */
    void scrollToRecyclerViewItemWithShaking(int position,boolean necessaryToShowBackButton);
    boolean isLastItemInListShowed();
}
