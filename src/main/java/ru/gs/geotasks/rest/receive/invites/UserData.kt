package ru.gs.geotasks.rest.receive.invites

import java.io.Serializable

/**
 * A user as an invite or request names it (inviter, requester, requested, moderator). Gson fills
 * the fields; both stay null when their key is absent.
 */
class UserData : Serializable {
    var id: Long? = null
    var displayedName: String? = null
}
