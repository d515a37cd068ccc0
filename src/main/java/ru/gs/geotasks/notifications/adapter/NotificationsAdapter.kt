/*
 * Shows notifications in a list split into an unread group and a read group, each headed by a
 * divider row. The constructor registers one delegate for notification rows and one for divider
 * rows; setAllItems then rebuilds the whole item list and tells the list to redraw everything.
 */
package ru.gs.geotasks.notifications.adapter

import java.util.LinkedList

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.adapter.IndependentRecyclerAdapter
import ru.gs.geotasks.notifications.adapter.items.adapters.NotificationDividerItemAdapterDelegate
import ru.gs.geotasks.notifications.adapter.items.delegates.NotificationsItemAdapterDelegate
import ru.gs.geotasks.notifications.adapter.items.dividers.NotificationsItemDividerData
import ru.gs.geotasks.rest.receive.MyNotification

class NotificationsAdapter(onNotificationClickListener: OnNotificationClickListener)
    : IndependentRecyclerAdapter() {

    /**
     * The click listener goes only to the notification row delegate, so divider rows do not react
     * to taps.
     */
    init {
        val invitesItemAdapterDelegate = NotificationsItemAdapterDelegate(onNotificationClickListener)
        registerDelegateAdapters(
                invitesItemAdapterDelegate,
                NotificationDividerItemAdapterDelegate()
        )
    }

    /**
     * Items that are not a MyNotification are dropped, so dividers passed in are not kept. Both
     * dividers are always added, even with a count of 0. Example: unread A (dateCreate 5), read B
     * (3) and unread C (9) give [unread divider (2), C, A, read divider (1), B].
     */
    fun setAllItems(newItems: List<DisplayableItem>) {
        val commonList: MutableList<DisplayableItem> = LinkedList<DisplayableItem>()
        val readedNotificationList = LinkedList<MyNotification>()
        val notReadedNotificationList = LinkedList<MyNotification>()

        newItems.forEach {
            if (it is MyNotification) {
                if (it.isRead) {
                    readedNotificationList.add(it)
                } else {
                    notReadedNotificationList.add(it)
                }
            }
        }


        if (notReadedNotificationList.size > 1) {
            notReadedNotificationList.sortByDescending { it.dateCreate }
        }
        commonList.add(NotificationsItemDividerData(false, notReadedNotificationList.size))
        commonList.addAll(notReadedNotificationList)

        if (readedNotificationList.size > 1) {
            readedNotificationList.sortByDescending { it.dateCreate}
        }
        commonList.add(NotificationsItemDividerData(true, readedNotificationList.size))
        commonList.addAll(readedNotificationList)

        items.clear()
        items.addAll(commonList)
        notifyDataSetChanged()
    }
}
