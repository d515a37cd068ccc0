/*
 * Binds a notification row: its title, its creation time formatted by DateFormatter, and a click
 * handler that passes the row's notification to the listener supplied by NotificationsAdapter.
 */
package ru.gs.geotasks.notifications.adapter.items.delegates

import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.notifications.adapter.OnNotificationClickListener
import ru.gs.geotasks.rest.receive.MyNotification
import ru.gs.geotasks.utils.DateFormatter

class NotificationsItemAdapterDelegate(
        val onNotificationClickListener: OnNotificationClickListener
) : SimpleAdapterDelegate<MyNotification>() {

    override fun itemIsForMe(item: DisplayableItem): Boolean = item is MyNotification

    override fun bindView(itemView: View, item: MyNotification) {
        itemView.findViewById<TextView>(R.id.notification_title).text = item.title
        // LONG and SHORT are java.text.DateFormat style constants, passed through to the
        // formatter.
        itemView.findViewById<TextView>(R.id.notification_date_create).text = DateFormatter.getFormattedDateTime(
                item.dateCreate,
                SimpleDateFormat.LONG,
                SimpleDateFormat.SHORT
        )

        // The listener is set on every bind and replaces the previous one, so a recycled row
        // always reports the item it currently shows.
        itemView.setOnClickListener {
            onNotificationClickListener.notificationClick(item)
        }
    }

    override fun layoutResourceId(): Int = R.layout.item_notification
}
