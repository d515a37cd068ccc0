/*
 * Displays a day divider row in the chat list, showing the day text of the message it is bound to.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.view.View;
import android.widget.TextView;

import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.ChatMessage;

public class ChatDayDividerViewHolder extends ChatRecyclerItemViewHolder<ChatMessage> {
    private TextView mDayTextView;

    /**
     * The base constructor does not look up views, so this one calls findViews itself.
     */
    public ChatDayDividerViewHolder(View itemView) {
        super(itemView);
        findViews(itemView);
    }

    @Override
    public void findViews(View view) {
        mDayTextView = (TextView) view.findViewById(R.id.chat_day_divider_text_view);
    }

    @Override
    public void fillViews(ChatMessage chatItem) {
        mDayTextView.setText(chatItem.getDayText());
    }
}
