/*
 * Binds each JCircle row by looking up, by circle id, the circle's invite settings and the current
 * user's data in that circle. It picks one rights mode from the user's role, checking owner first,
 * then admin, then plain user. That mode becomes one of three states: accept, send to moderation,
 * or no rights. The first two show the button and pass the circle id to the matching listener
 * method, while the third hides the button and marks the name.
 */
package ru.gs.geotasks.invite.acceptRequest.adapter

import android.view.View

import java.util.HashMap

import kotlinx.android.synthetic.main.request_accept_circle_item.view.*

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.invite.acceptRequest.OnDataInCircleItemClickListener
import ru.gs.geotasks.tables.JCircle
import ru.gs.geotasks.tables.UserCircleData
import ru.gs.geotasks.tables.circleSettings.CommonInvitesSettings

class CirclesListForRequestAcceptAdapterDelegate(val rights: HashMap<Long, CommonInvitesSettings>,
                                                 val userRightsInCircleMap: HashMap<Long, UserCircleData>,
                                                 val listener: OnDataInCircleItemClickListener) : SimpleAdapterDelegate<JCircle>() {

    /**
     * Only JCircle items are handled by this delegate, so bindView can take the item as JCircle.
     */
    override fun itemIsForMe(item: DisplayableItem): Boolean {
        return item is JCircle
    }

    override fun layoutResourceId(): Int {
        return R.layout.request_accept_circle_item
    }

    override fun bindView(itemView: View, item: JCircle) {
        var canAccept = false
        var canSendToModerate = false
        val circleRights = rights[item.id]
        val userInCircleRights = userRightsInCircleMap[item.id]
        // If either map has no entry for this circle id, both flags stay false and the row falls
        // through to the no-rights branch.
        if (circleRights != null && userInCircleRights != null) {
            // The owner check comes before the admin check, so an owner who is also an admin gets
            // the owner mode.
            if (item.ownerId == MyApp.getAccount().id) {
                // Any mode other than ALL or TO_MODERATE leaves both flags false.
                when (circleRights.owner) {
                    CommonInvitesSettings.RightsMode.ALL -> canAccept = true
                    CommonInvitesSettings.RightsMode.TO_MODERATE -> canSendToModerate = true
                    else -> {}
                }
            }
            else if (userInCircleRights.isAdmin()) {
                when (circleRights.admin) {
                    CommonInvitesSettings.RightsMode.ALL -> canAccept = true
                    CommonInvitesSettings.RightsMode.TO_MODERATE -> canSendToModerate = true
                    else -> {}
                }
            }
            else {
                when (circleRights.user) {
                    CommonInvitesSettings.RightsMode.ALL -> canAccept = true
                    CommonInvitesSettings.RightsMode.TO_MODERATE -> canSendToModerate = true
                    else -> {}
                }
            }
        }
        if (canAccept) {
            itemView.circleName.text = item.displayedName
            // a recycled view may have the button hidden
            itemView.accept.visibility = View.VISIBLE
            itemView.accept.text = itemView.accept.context.getString(R.string.accept)
            // The listener is set on every bind so a recycled view calls back with the current
            // item's id, not a previous one.
            itemView.accept.setOnClickListener { listener.onAcceptClick(item.id) }
        }
        else if (canSendToModerate) {
            itemView.circleName.text = item.displayedName
            itemView.accept.visibility = View.VISIBLE
            itemView.accept.text = itemView.accept.context.getString(R.string.to_moderation)
            itemView.accept.setOnClickListener { listener.onModerateClick(item.id) }
        }
        else {
            // For example, a circle named "Team" shows as "Team" followed by the no_rights text in
            // parentheses.
            itemView.circleName.text = "${item.displayedName} (${itemView.context.getString(R.string.no_rights)})"
            itemView.accept.visibility = View.GONE
        }
    }



}
