/*
 * Extends the general message binding with a send-state indicator: a progress bar while the
 * message is sending and a resend button when it was not sent. After the parent fills the shared
 * views, fillViews switches on the message status and calls one of three helpers, each of which
 * sets the visibility of both views so no state carries over from an earlier bind.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.interfaces.OnDataInChatItemClickListener;
import ru.gs.geotasks.tables.ChatMessage;

public class ChatMyMessageViewHolder extends ChatMessageViewHolder {
    private ProgressBar mProgressBarOfSendingMessageProcess;
    private ImageButton mButtonToResendMessage;

    public ChatMyMessageViewHolder(View itemView, OnDataInChatItemClickListener onDataInChatItemClickListener,
                                   ChatAdapterInteractor chatAdapterInteractor) {
        super(itemView, onDataInChatItemClickListener, chatAdapterInteractor);
        findViews(itemView);
    }

    @Override
    public void findViews(View view) {
        super.findViews(view);
        mProgressBarOfSendingMessageProcess = (ProgressBar) view.findViewById(R.id.chat_progress_sending_message);
        mButtonToResendMessage = (ImageButton) view.findViewById(R.id.chat_button_resend_message);
    }

    @Override
    public void fillViews(final ChatMessage chatItem) {
        super.fillViews(chatItem);

        // 1 - sent, 2 - sending, 3 - not sent
        switch (chatItem.getMessageStatus()) {
            case 1 : {
                setSendButtonAndProgressInvisible();
                break;
            }

            case 2:
                setProgressVisible();
                break;

            case 3:
                setSendButtonVisible();
                // The listener is set only here; for the other statuses the button is GONE, so a
                // listener left from an earlier bind cannot be tapped.
                mButtonToResendMessage.setOnClickListener(v ->
                        mChatAdapterInteractor.showNotSentMessageActions(chatItem));

                break;

            // Any status outside 1 to 3 hides both views, the same as status 1.
            default:
                setSendButtonAndProgressInvisible();
                break;
        }
    }

    private void setProgressVisible() {
        mProgressBarOfSendingMessageProcess.setVisibility(View.VISIBLE);
        mButtonToResendMessage.setVisibility(View.GONE);
    }

    private void setSendButtonVisible() {
        mProgressBarOfSendingMessageProcess.setVisibility(View.GONE);
        mButtonToResendMessage.setVisibility(View.VISIBLE);
    }

    private void setSendButtonAndProgressInvisible() {
        mProgressBarOfSendingMessageProcess.setVisibility(View.GONE);
        mButtonToResendMessage.setVisibility(View.GONE);
    }
}
