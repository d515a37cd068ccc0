/*
 * Shows a divider row with the number of new messages, choosing one of three format strings by the
 * count's plural form. fillViews reads the count from the message and passes it to
 * setTextToNewMessagesDivider, which is public and can also be called directly.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.view.View;
import android.widget.TextView;

import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.ChatMessage;

public class NewMessagesDividerViewHolder extends ChatRecyclerItemViewHolder<ChatMessage> {
    private TextView mNewMessagesTextView;

    public NewMessagesDividerViewHolder(View itemView) {
        super(itemView);
        findViews(itemView);
    }

    @Override
    public void findViews(View view) {
        mNewMessagesTextView = (TextView) view.findViewById(R.id.chat_new_messages_divider_text_view);
    }

    @Override
    public void fillViews(ChatMessage chatItem) {
        setTextToNewMessagesDivider(chatItem.getNewChatMessagesCount());
    }

    /**
     * Worked cases: 12 lies inside 5 to 20 and takes the from_5_to_9 string; 21 ends in 1 and
     * takes the singular string; 23 ends in 3 and takes from_2_to_4; 0 and 30 end in 0 and take
     * from_5_to_9.
     */
    public void setTextToNewMessagesDivider(int newMessagesCount) {
        if (newMessagesCount >= 5 && newMessagesCount <= 20) { //Если количество новых сообщений - от 5 до 20
            mNewMessagesTextView.setText(String.format(itemView.getContext().getString(R.string.
                    new_chat_messages_plural_from_5_to_9), newMessagesCount));
        } else {                                              // Иначе правило по последней цифре числа
            if (newMessagesCount % 10 == 1) {
                mNewMessagesTextView.setText(String.format(itemView.getContext().getString(R.string.
                        new_chat_messages), newMessagesCount));

            } else if (newMessagesCount % 10 >= 2 && newMessagesCount % 10 <= 4) {
                mNewMessagesTextView.setText(String.format(itemView.getContext().getString(R.string.
                        new_chat_messages_plural_from_2_to_4), newMessagesCount));

            } else {
                mNewMessagesTextView.setText(String.format(itemView.getContext().getString(R.string.
                        new_chat_messages_plural_from_5_to_9), newMessagesCount));
            }
        }
    }
}
