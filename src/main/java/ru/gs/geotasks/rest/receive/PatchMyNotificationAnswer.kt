/*
 * The patched notification, returned with the server's notification count.
 */
package ru.gs.geotasks.rest.receive

data class PatchMyNotificationAnswer(
    val notification: MyNotification,
    val notificationsCount: Int
)
