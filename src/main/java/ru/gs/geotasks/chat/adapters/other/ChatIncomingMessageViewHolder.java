/*
 * Extends the general message binding with the author's name and avatar; tapping either one
 * reports that author to the item click listener.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.interfaces.OnDataInChatItemClickListener;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.utils.StatusOptions;

public class ChatIncomingMessageViewHolder extends ChatMessageViewHolder {
    private TextView mChatAuthorNameTextView;
    private CircleImageView mChatAuthorImageView;

    public ChatIncomingMessageViewHolder(View itemView, OnDataInChatItemClickListener onDataInChatItemClickListener,
                                         ChatAdapterInteractor chatAdapterInteractor) {
        // No findViews call is needed here: the parent constructor already calls it, and that call
        // reaches this override, which also runs the parent lookup first.
        super(itemView, onDataInChatItemClickListener, chatAdapterInteractor);
    }

    @Override
    public void findViews(View view) {
        super.findViews(view);
        mChatAuthorNameTextView = (TextView) view.findViewById(R.id.chat_message_author_name);
        mChatAuthorImageView = (CircleImageView) view.findViewById(R.id.chat_user_avatar);
    }

    @Override
    public void fillViews(ChatMessage chatItem) {
        super.fillViews(chatItem);
        mChatAuthorNameTextView.setText(chatItem.getAuthorName());
        StatusOptions.setIconForUser(mChatAuthorImageView, chatItem.getAuthor(), false);

        // One listener serves both views and is replaced on every bind, so it always captures the
        // author of the message currently bound.
        View.OnClickListener onUserClickListener = v -> mOnDataInChatItemClickListener.onCommentAuthorPhotoNameClick(chatItem.getAuthor());
        mChatAuthorImageView.setOnClickListener(onUserClickListener);
        mChatAuthorNameTextView.setOnClickListener(onUserClickListener);
    }
}
