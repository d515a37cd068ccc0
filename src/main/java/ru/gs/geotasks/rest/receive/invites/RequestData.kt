/*
 * Holds one received request with its requester, requested user, moderator, circle, dates and
 * status, as a Serializable item that a list adapter can display.
 */
package ru.gs.geotasks.rest.receive.invites

import java.io.Serializable

import ru.gs.commonlist.adapter.DisplayableItem

class RequestData: Serializable, DisplayableItem {
    var id: Long? = null
    var requester: UserData? = null
    var requested: UserData? = null
    var moderator: UserData? = null
    var circle: CircleInInviteData? = null

    var updateDate: Long? = null
    var createDate: Long? = null
    var deadDate: Long? = null
    var status: InviteStatus? = null
}
