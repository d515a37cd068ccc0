/*
 * A server notification that can be serialized and shown as a list item.
 */
package ru.gs.geotasks.rest.receive

import java.io.Serializable

import ru.gs.commonlist.adapter.DisplayableItem

data class MyNotification(
    val id: Long,
    var isRead: Boolean,
    val dateCreate: Long,
    val title: String,
    val isPriority: Boolean,
    val htmlUrl: String
    ) : Serializable, DisplayableItem {

    /**
     * Returns htmlUrl on every read, so it is never null here.
     */
    val url: String? get() = htmlUrl
}
