/*
 * Holds one received invite as a mutable, Serializable item that a list adapter can display. Every
 * field starts as null or false until it is set, so readers must handle missing values.
 */
package ru.gs.geotasks.rest.receive.invites

import java.io.Serializable

import ru.gs.commonlist.adapter.DisplayableItem

class InviteData: Serializable, DisplayableItem {
    var id: Long? = null
    var inviter: UserData? = null
    var invitedName: String? = null
    var isPublic: Boolean = false
    var msgForApp: String? = null
    var msgForSend: String? = null
    var link: String? = null
    var phone: String? = null
    var email: String? = null

    var channel: InviteChannel? = null
    var circle: CircleInInviteData? = null

    var existInSystem: Boolean = false
    var updateDate: Long? = null
    var createDate: Long? = null
    var deadDate: Long? = null
    var status: InviteStatus? = null
}
