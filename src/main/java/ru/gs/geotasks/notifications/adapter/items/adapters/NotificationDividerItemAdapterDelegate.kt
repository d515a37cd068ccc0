/*
 * Binds the divider row that heads the read or unread notification group, choosing its label
 * resource by isRead.
 */
package ru.gs.geotasks.notifications.adapter.items.adapters

import android.view.View
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.notifications.adapter.items.dividers.NotificationsItemDividerData

class NotificationDividerItemAdapterDelegate :
        SimpleAdapterDelegate<NotificationsItemDividerData>() {
    override fun bindView(itemView: View, item: NotificationsItemDividerData) {
        val title = if (item.isRead) {
            itemView.context.getString(R.string.read_notifications)
        } else {
            itemView.context.getString(R.string.not_read_notifications)
        }

        // The count is appended in parentheses with no space, so three notifications give the
        // label followed by "(3)".
        itemView.findViewById<TextView>(R.id.dividerText).text = title + "(${item.count})"
    }

    override fun itemIsForMe(item: DisplayableItem): Boolean {
        return item is NotificationsItemDividerData
    }

    override fun layoutResourceId() = R.layout.invites_divider_item_layout
}
