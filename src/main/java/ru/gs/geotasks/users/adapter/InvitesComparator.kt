/*
 * Supplies the order the adapter applies to invites before filtering them into the invites
 * section.
 */
package ru.gs.geotasks.users.adapter

import ru.gs.geotasks.rest.receive.invites.InviteData
import java.util.Comparator

// Personal invites come first, ordered by name or phone; public links follow, ordered by creation date.
object InvitesComparator : Comparator<InviteData> {
    override fun compare(lhs: InviteData, rhs: InviteData): Int {
        return if (lhs.isPublic && !rhs.isPublic) {
            1
        } else if (!lhs.isPublic && rhs.isPublic) {
            -1
        } else if (!lhs.isPublic && !rhs.isPublic) {
            // A personal invite is keyed by invitedName when present, else by phone; each needs
            // one of the two or the !! below throws NullPointerException.
            val leftName = if (lhs.invitedName != null) {
                lhs.invitedName
            } else lhs.phone
            val invitedName = if (rhs.invitedName != null) {
                rhs.invitedName
            } else rhs.phone
            leftName!!.compareTo(invitedName!!)
        } else if (lhs.isPublic && rhs.isPublic) {
            // Public links compare by creation date, oldest first.
            lhs.createDate!!.compareTo(rhs.createDate!!)
        } else 0
    }
}
