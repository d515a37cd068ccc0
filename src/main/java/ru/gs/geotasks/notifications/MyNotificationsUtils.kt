/*
 * Pushes the unread-notification count, as text, into the navigation menu label stored under
 * MyNotificationsItem.LABEL_KEY.
 */
package ru.gs.geotasks.notifications

import ru.gs.geotasks.nav.controllers.MyNotificationsItem
import ru.gs.geotasks.nav.list.MenuNotifier

fun saveCountNotifications(countNotifications: Int){
    MenuNotifier.updateLabelData(MyNotificationsItem.LABEL_KEY,  countNotifications.toString())
}
