/*
 * Binds the divider row that heads the outgoing-invite section. itemIsForMe claims
 * OutgoingInvitesDividerItemData items, and bindView copies the item's text into the row's single
 * TextView. The row sets no click handling.
 */
package ru.gs.geotasks.users.adapter.delegates

import android.view.View
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.users.adapter.OutgoingInvitesDividerItemData

class OutgoingInvitesDividerItemAdapterDelegate : SimpleAdapterDelegate<OutgoingInvitesDividerItemData>() {
    override fun itemIsForMe(item: DisplayableItem) = item is OutgoingInvitesDividerItemData

    override fun layoutResourceId(): Int = R.layout.outgoing_invites_divider_list_item

    override fun bindView(itemView: View, item: OutgoingInvitesDividerItemData) = with(itemView) {
        findViewById<TextView>(R.id.text).text = item.text

    }
}
