/*
 * Callback that outgoing request rows use to report a cancel tap on a request.
 */
package ru.gs.geotasks.invite.outgoingRequests.adapter

import ru.gs.geotasks.rest.receive.invites.RequestData

interface OnDataInOutgoingRequestClickListener {
    fun onRequestCancel(requestData: RequestData)
}
