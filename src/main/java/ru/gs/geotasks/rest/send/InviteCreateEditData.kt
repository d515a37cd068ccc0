/*
 * Outgoing invite fields; only isPublic is required, and the rest default to null.
 */
package ru.gs.geotasks.rest.send

class InviteCreateEditData(
    var isPublic: Boolean,
    var phone: String? = null,
    var email: String? = null,
    var invitedName: String? = null,
    var circleId: Long? = null
)
