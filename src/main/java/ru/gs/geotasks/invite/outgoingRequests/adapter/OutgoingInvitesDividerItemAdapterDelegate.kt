/*
 * Binds the header row of the outgoing list. It picks a title from the section type and appends
 * the item count in brackets.
 */
package ru.gs.geotasks.invite.outgoingRequests.adapter

import android.view.View
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.invite.InvitesDividerData
import ru.gs.geotasks.rest.receive.invites.InviteType

class OutgoingInvitesDividerItemAdapterDelegate : SimpleAdapterDelegate<InvitesDividerData>() {
    override fun bindView(itemView: View, item: InvitesDividerData) {
        // This when is an expression, so it must cover every InviteType value. A new type will not
        // compile until it is handled here.
        val dividerString = when (item.inviteSectionType)  {
            InviteType.INVITE -> itemView.context.getString(R.string.sent_invites)
            InviteType.REQUEST -> itemView.context.getString(R.string.sent_requests)
        }
        // For example, a REQUEST section with 3 items shows the sent_requests text followed by
        // "(3)", with no space before the bracket.
        itemView.findViewById<TextView>(R.id.dividerText).text = dividerString + "(" +  item.count + ")"
    }

    override fun layoutResourceId(): Int {
        return R.layout.invites_divider_item_layout
    }

    override fun itemIsForMe(item: DisplayableItem): Boolean {
        return item is InvitesDividerData
    }
}
