/*
 * Base for chat row holders: findViews looks up views, fillViews binds an item and does nothing by
 * default.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public  abstract class ChatRecyclerItemViewHolder<T> extends RecyclerView.ViewHolder {

    public ChatRecyclerItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void findViews(View view);
    public void fillViews(T chatItem) {
    }
}
