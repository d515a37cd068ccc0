/*
 * Request body that sets a notification's read flag.
 */
package ru.gs.geotasks.rest.receive

import java.io.Serializable

data class MyNotificationPatch(
    val isRead: Boolean
) : Serializable
