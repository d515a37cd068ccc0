/*
 * Renders an incoming invite row. The text names the inviter and the circle, the date comes from
 * createDate, and the accept and reject buttons pass the item to the listener. Circle and
 * createDate must be non-null.
 */
package ru.gs.geotasks.user.profile.adapter.items

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.user.profile.adapter.OnDataInIncomingClickListener
import ru.gs.geotasks.utils.DateFormatter

class IncomingInviteItemAdapterDelegate(val listener: OnDataInIncomingClickListener) : SimpleAdapterDelegate<InviteData>()
{
    override fun bindView(view: View, item: InviteData)
    {
        (view.findViewById(R.id.inviteText) as TextView).text = view.context.getString(
                R.string.incoming_invite_text,
                item.inviter?.displayedName,
                item.circle!!.displayedName)
        (view.findViewById(R.id.date) as TextView).text = DateFormatter.getFormattedDateTime(item.createDate!!, 1, 3)
        ((view.findViewById(R.id.accept)) as ImageButton).apply {
            // Visibility is set again because the request delegate uses the same layout and hides
            // this button in one case, and a recycled view would keep that state.
            visibility = View.VISIBLE
            setOnClickListener { listener.onInviteAccept(item) }
        }

        (view.findViewById(R.id.reject) as ImageButton).setOnClickListener { listener.onInviteReject(item) }
    }

    /**
     * Every InviteData must have a non-null inviter; invites whose inviter is the current account
     * are not rendered by this delegate.
     */
    override fun itemIsForMe(item: DisplayableItem): Boolean =
            item is InviteData && (item as InviteData).inviter!!.id != MyApp.getAccount().id

    override fun layoutResourceId(): Int = R.layout.invite_item_layout

}
