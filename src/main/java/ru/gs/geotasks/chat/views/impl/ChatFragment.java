/*
 * Chat screen fragment that implements ChatView by passing nearly every view call to a
 * ChatFragmentViewHolder, and relays its own lifecycle events to a ChatPresenter. The instance is
 * retained, so the presenter is built once in onCreate and survives configuration changes. The
 * view holder is rebuilt in each onViewCreated and dropped in onDestroyView. A child
 * MediaDataProviderFragment handles attachments: it is looked up or added when the view is
 * created, gets activity results and back presses, and is reset when sending starts. Connection
 * status and the online count are written to the host navigation title.
 */
package ru.gs.geotasks.chat.views.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.ChatActivity;
import ru.gs.geotasks.chat.adapters.ChatRecyclerViewAdapter;
import ru.gs.geotasks.chat.models.impl.ChatModelImpl;
import ru.gs.geotasks.chat.presenters.ChatPresenter;
import ru.gs.geotasks.chat.presenters.impl.ChatPresenterImpl;
import ru.gs.geotasks.chat.views.ChatView;
import ru.gs.geotasks.nav.container.UpdatableContentFragment;
import ru.gs.geotasks.utils.media_providers.MediaDataKeeper;
import ru.gs.geotasks.utils.media_providers.MediaDataProviderFragment;

public class ChatFragment extends UpdatableContentFragment implements ChatView {
    /**
     * Recreated in each onViewCreated and set to null in onDestroyView, so the forwarding methods
     * below need a live view.
     */
    private ChatFragmentViewHolder mChatFragmentViewHolder;
    /**
     * Created in onCreate and kept across view recreation. setChatView hands it this fragment
     * again after each view creation.
     */
    private ChatPresenter mChatPresenter;
    /**
     * Child attachment fragment inside media_data_provider_fragment_container; null until the
     * first onViewCreated.
     */
    private MediaDataProviderFragment mMediaDataProviderFragment;

    /**
     * Stores the issue id in the arguments so onViewCreated can pass it once to the media provider
     * fragment.
     */
    public static ChatFragment newInstance(long issueId){
        ChatFragment chatFragment = newInstance();
        Bundle bundle = new Bundle();
        bundle.putLong(ChatActivity.ISSUE_ID,issueId);
        chatFragment.setArguments(bundle);
        return chatFragment;
    }
    public static ChatFragment newInstance() {

        ChatFragment chatFragment = new ChatFragment();
        return chatFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so mChatPresenter, alive across configuration changes; onCreate
        // runs once per instance.
        setRetainInstance(true);
        // The circle id is read only here; the presenter and its model keep that value.
        createChatPresenter(MyApp.getCurrentCircleId());
        // Shows the keyboard when the window opens and resizes the layout around it so the input
        // area stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void createChatPresenter(long circleId){
        // The same circle id goes to both the model and the presenter.
        mChatPresenter = new ChatPresenterImpl(new ChatModelImpl(circleId),circleId);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // menuIsOpen comes from the base fragment; when it is true, the soft keyboard is hidden
        // before the presenter handles the menu.
        if(menuIsOpen()){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mChatFragmentViewHolder.getRootView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mChatPresenter.onCreateOptionsMenu();
    }

    @Override
    public String getTitle() {
        return getString(R.string.chat_title);
    }
    @Override
    public boolean backButtonPressed() {
        // Consumes the back press only when the attachment picker is visible, after hiding it;
        // otherwise returns false so the host handles back.
        if(mMediaDataProviderFragment != null && mMediaDataProviderFragment.isVisible()){
            mMediaDataProviderFragment.hideMediaDataProviderFragmentView();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go on to the child fragment; the null check skips this before the first
        // onViewCreated.
        if(mMediaDataProviderFragment != null){
            mMediaDataProviderFragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_fragment_layout,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the child manager already holds the picker, for example when the view is rebuilt, it
        // is reused instead of adding a second one.
        mMediaDataProviderFragment = (MediaDataProviderFragment)getChildFragmentManager().findFragmentById(R.id.media_data_provider_fragment_container);
        if(mMediaDataProviderFragment == null){
            if(getArguments() !=null && getArguments().containsKey(ChatActivity.ISSUE_ID) ){
                mMediaDataProviderFragment = MediaDataProviderFragment.newInstance(getArguments().getLong(ChatActivity.ISSUE_ID));
                // Removing the id after use means a later fresh picker is made through the
                // no-argument newInstance.
                getArguments().remove(ChatActivity.ISSUE_ID);
            }else {

                mMediaDataProviderFragment = MediaDataProviderFragment.newInstance();
            }
            // commit only schedules the transaction, so the reference is handed to the holder
            // before the child is attached.
            getChildFragmentManager().beginTransaction().add(R.id.media_data_provider_fragment_container,mMediaDataProviderFragment).commit();
        }
        // The holder gets the presenter and the picker so its widgets can call them directly.
        mChatFragmentViewHolder = new ChatFragmentViewHolder(view,mChatPresenter,mMediaDataProviderFragment);
        // The window background is chosen by orientation; onDestroyView resets it to white.
        getActivity().getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(),MyApp.isLandscape()?R.drawable.land_tour_bg:R.drawable.port_tour_bg));
        // The view is set before onViewCreated so the presenter has this fragment available during
        // that call.
        mChatPresenter.setChatView(this);
        mChatPresenter.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        mChatPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mChatPresenter.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
            // Restores a plain white background so other screens do not keep the chat image.
            getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),R.color.white)));
            mChatPresenter.onViewDestroyed();
            // Releases the old view hierarchy while the retained fragment and presenter live on.
            mChatFragmentViewHolder = null;

    }

    @Override
    protected void onCircleUpdated(long newCircleId) {

    }

    @Override
    public void showMessage(int messageStringResource) {
        // The snackbar is anchored to the holder's root view, so this needs a live view.
        Snackbar.make(mChatFragmentViewHolder.getRootView(), messageStringResource, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showViewWithMessageForAnswer(String messageAuthor, String messageText) {
        mChatFragmentViewHolder.showViewWithMessageForAnswer(messageAuthor,messageText);
    }

    @Override
    public void showConnectionProgress() {
        // Status text replaces the title with no subtitle; updateOnlineUsersCount later restores
        // the chat title.
        hostNavigation.setContentTitle(getActivity().getString(R.string.connecting),null);
    }
    @Override
    public void showChatHistoryLoadingProgress() {
        hostNavigation.setContentTitle(getActivity().getString(R.string.updating),null);
    }

    @Override
    public void showConnectionWaiting() {
        hostNavigation.setContentTitle(getActivity().getString(R.string.connection_waiting),null);
    }

    @Override
    public void updateOnlineUsersCount(int onlineUsersCount) {
        // The count is converted to a string and put into the online_count format; for example, 5
        // becomes that resource with "5" substituted, shown as the subtitle.
        hostNavigation.setContentTitle(getString(R.string.chat_title),String.format(getString(R.string.online_count),String.valueOf(onlineUsersCount)));
    }

    @Override
    public void setAdapterToView(ChatRecyclerViewAdapter chatRecyclerViewAdapter) {
        mChatFragmentViewHolder.setAdapterToView(chatRecyclerViewAdapter);
    }

    @Override
    public void setUpDataKeeperFragment(MediaDataKeeper mediaDataKeeper) {
        // Hands the keeper to the picker with this fragment as parent, then syncs the counters and
        // reply preview with the keeper's current contents.
        mMediaDataProviderFragment.setUpFragment(mediaDataKeeper,this);
        updateMediaKeeperUI(mediaDataKeeper);
    }

    @Override
    public void scrollToRecyclerViewItem(int position) {
        mChatFragmentViewHolder.scrollToRecyclerViewItem(position);
    }

    @Override
    public void scrollToTopFromCurrentItem(int offset) {
        mChatFragmentViewHolder.scrollFromCurrentItem(offset);
    }

    @Override
    public void scrollToRecyclerViewItemWithShaking(int position, boolean necessaryToShowBackButton) {
        mChatFragmentViewHolder.scrollToRecyclerViewItemWithShakingAnimation(position,necessaryToShowBackButton);
    }

    @Override
    public void showComeBackButtonIfNeeded(int dividerPosition) {
        mChatFragmentViewHolder.showComeBackButtonIfNeeded(dividerPosition);
    }

    @Override
    public void onMessageSendingProcessStarted() {
        // Resets the input area: the text, picker, attachment counter and reply preview are
        // cleared or hidden, and checked media are unmarked.
        mChatFragmentViewHolder.clearEditText();
        mChatFragmentViewHolder.hideMediaDataProviderFragmentView();
        mChatFragmentViewHolder.hideAttachmentsAmountView();
        mChatFragmentViewHolder.hideViewWithMessageForAnswer();
        mMediaDataProviderFragment.clearCheckedItems();
        mMediaDataProviderFragment.showHideButton();
        // After the reset, the list is scrolled to adapter position 0.
        scrollToRecyclerViewItem(0);
    }

    @Override
    public boolean viewNonTouched() {
        return mChatFragmentViewHolder.viewNonTouched();
    }

    @Override
    public boolean userTouchedViewAtLeastOneTime() {
        return mChatFragmentViewHolder.userTouchedViewAtLeastOneTime();
    }

    @Override
    public void clearViewTouchState() {
        mChatFragmentViewHolder.clearViewTouchState();
    }

    @Override
    public boolean isLastItemInListShowed() {
        return mChatFragmentViewHolder.isLastItemInListShowed();
    }

    @Override
    public void updateMediaKeeperUI(MediaDataKeeper mediaDataKeeper) {
        // Mirrors keeper state: the total attachment count and attached users first, then the
        // reply preview, shown only when a chat message reference is set.
        mChatFragmentViewHolder.updateAttachmentsAmountText(mediaDataKeeper.getOverallCount());
        mChatFragmentViewHolder.updateAttachedUsersTextView(mediaDataKeeper.getUserList());
        if(mediaDataKeeper.getChatMessageReference() == null){
            mChatFragmentViewHolder.hideViewWithMessageForAnswer();
        }else {
            mChatFragmentViewHolder.showViewWithMessageForAnswer(mediaDataKeeper.getChatMessageReference().getUserName(),mediaDataKeeper.getChatMessageReference().getMessage());
        }
    }

    @Override
    public void sendMessage() {
        // The holder carries out the send; unlike ChatPresenter.sendMessage(String), this entry
        // point takes no text.
        mChatFragmentViewHolder.sendMessage();
    }
}
