/*
 * Data for a divider row: whether it heads the read group, and its notification count.
 */
package ru.gs.geotasks.notifications.adapter.items.dividers

import ru.gs.commonlist.adapter.DisplayableItem

class NotificationsItemDividerData(
        var isRead: Boolean,
        var count: Int = 0
) : DisplayableItem
