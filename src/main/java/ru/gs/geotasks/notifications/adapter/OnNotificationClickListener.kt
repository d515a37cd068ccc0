package ru.gs.geotasks.notifications.adapter

import ru.gs.geotasks.rest.receive.MyNotification

/**
 * Receives taps on a notification row.
 */
interface OnNotificationClickListener {
    /**
     * Callback, который будет вызван при нажатии на уведомление
     */
    fun notificationClick(notification: MyNotification)
}
