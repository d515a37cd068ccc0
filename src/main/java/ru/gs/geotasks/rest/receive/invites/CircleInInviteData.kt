package ru.gs.geotasks.rest.receive.invites

import java.io.Serializable

/**
 * The circle an invite or request is for. Gson fills the fields; both stay null when their key is
 * absent.
 */
class CircleInInviteData : Serializable {
    var id: Long? = null
    var displayedName: String? = null
}
