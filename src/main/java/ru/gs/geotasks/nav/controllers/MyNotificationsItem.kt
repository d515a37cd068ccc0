/*
 * A navigation menu entry that opens NotificationsFragment under the tag "notifications". It has a
 * label, a notification icon and no action resource.
 */
package ru.gs.geotasks.nav.controllers

import android.content.Context

import ru.gs.geotasks.R
import ru.gs.geotasks.nav.list.FragmentInfo
import ru.gs.geotasks.nav.list.MenuItem
import ru.gs.geotasks.notifications.NotificationsFragment

class MyNotificationsItem(context: Context) : MenuItem(context) {
    private var fragmentInfo = FragmentInfo("notifications", NotificationsFragment::class.java)

    override fun getFragmentInfo(): FragmentInfo {
        return fragmentInfo
    }

    override fun getTitle(): String {
        return context.resources.getString(R.string.title_notification)!!
    }

    override fun hasLabel() = true
    override fun getLabelKey() = LABEL_KEY
    override fun getIconRes() = R.drawable.ic_notifications
    override fun getActionRes() = 0

    companion object {
        /**
         * Only this class can reassign the key, but other code can still read it.
         */
        var LABEL_KEY = "my_notifications_item_key"
            private set
    }
}
