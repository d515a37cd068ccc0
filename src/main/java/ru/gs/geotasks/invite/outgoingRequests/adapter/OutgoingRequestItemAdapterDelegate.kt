/*
 * Binds one outgoing request row. It shows the requested user's name and creation date, hides the
 * accept button, and turns taps on the reject button into a cancel sent to the listener.
 */
package ru.gs.geotasks.invite.outgoingRequests.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import java.text.DateFormat

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.utils.DateFormatter

class OutgoingRequestItemAdapterDelegate(val listener: OnDataInOutgoingRequestClickListener) : SimpleAdapterDelegate<RequestData>() {
    override fun itemIsForMe(item: DisplayableItem): Boolean {
        // Only requests made by the current account are claimed. A null requester throws here
        // instead of being skipped.
        return item is RequestData && item.requester!!.id == MyApp.getAccount().id
    }

    override fun layoutResourceId(): Int {
        return R.layout.invite_item_layout
    }

    override fun bindView(itemView: View, item: RequestData) {
        itemView.findViewById<TextView>(R.id.inviteText).text = item.requested!!.displayedName
        itemView.findViewById<TextView>(R.id.date).text = DateFormatter.getFormattedDateTime(item.createDate!!, DateFormat.LONG, DateFormat.SHORT)
        // The row layout is shared with invites and has both buttons, so accept is hidden and only
        // reject stays usable.
        itemView.findViewById<ImageButton>(R.id.accept).visibility = View.GONE

        val rejectButton = itemView.findViewById<ImageButton>(R.id.reject)
        // The lambda captures this item, so each rebind replaces the click handler with one for
        // the new item.
        rejectButton.setOnClickListener {
            listener.onRequestCancel(item)
        }
    }
}
