/*
 * Callbacks for invite and request rows: open, accept or reject an invite or a request, each given
 * the tapped item.
 */
package ru.gs.geotasks.user.profile.adapter

import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.rest.receive.invites.RequestData

interface OnDataInIncomingClickListener
{
    fun onInviteClick(data: InviteData)
    fun onInviteAccept(data: InviteData)
    fun onInviteReject(data: InviteData)
    fun onRequestClick(data: RequestData)
    fun onRequestReject(data: RequestData)
    fun onRequestAccept(data: RequestData)
}
