/*
 * Click callbacks that carry the circle id chosen for accepting or moderating a request.
 */
package ru.gs.geotasks.invite.acceptRequest

interface OnDataInCircleItemClickListener {
    fun onAcceptClick(circleId: Long)
    fun onModerateClick(circleId: Long)
}
