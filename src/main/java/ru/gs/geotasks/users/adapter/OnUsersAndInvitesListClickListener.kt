/*
 * Callbacks a users-and-invites list uses to report taps on users, invites, switches and
 * invite-creation rows to its host.
 */
package ru.gs.geotasks.users.adapter

import android.view.View

import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.users.WrappedUser

interface OnUsersAndInvitesListClickListener {

    fun onUserClick(item: WrappedUser, view: View)

    fun onInviteCancelClick(invite: InviteData)

    fun onInviteClick(invite: InviteData)

    fun onSwitchChecked(isChecked: Boolean, value: String)

    fun onCreatePublicInviteClick()

    fun onCreatePrivateInviteClick()

}
