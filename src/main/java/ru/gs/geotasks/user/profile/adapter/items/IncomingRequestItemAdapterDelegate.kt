/*
 * Renders a request row in one of three forms, chosen by whether the status is MODERATED and
 * whether the current account is the requested user. All three forms then set the date text and
 * connect the reject button to the listener.
 */
package ru.gs.geotasks.user.profile.adapter.items

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.rest.receive.invites.InviteStatus
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.user.profile.adapter.OnDataInIncomingClickListener
import ru.gs.geotasks.utils.DateFormatter

class IncomingRequestItemAdapterDelegate(val listener: OnDataInIncomingClickListener) : SimpleAdapterDelegate<RequestData>()
{
    /**
     * The requester and createDate must be non-null in every branch; requested must be non-null
     * whenever the status is MODERATED.
     */
    override fun bindView(view: View, item: RequestData)
    {
        // This branch hides the moderation label and the accept button, and builds the text from
        // you_resend_request with the requester's name.
        if (item.status == InviteStatus.MODERATED && item.requested!!.id == MyApp.getAccount().id)
        {
            (view.findViewById(R.id.moderateStatusTv) as TextView).visibility = View.GONE
            (view.findViewById(R.id.accept) as ImageButton).visibility = View.GONE
            (view.findViewById(R.id.inviteText) as TextView).text = view.context.getString(
                    R.string.you_resend_request,
                    item.requester!!.displayedName)
        }
        else if (item.status == InviteStatus.MODERATED)
        {
            (view.findViewById(R.id.moderateStatusTv) as TextView).visibility = View.VISIBLE
            (view.findViewById(R.id.accept) as ImageButton).apply {
                // The button is made visible again because the first branch hides it and views are
                // recycled; the same holds in the last branch.
                visibility = View.VISIBLE
                // In this moderated branch the text also appends, in parentheses, the
                // from_requests string and the requested user's name.
                setOnClickListener { listener.onRequestAccept(item) }
            }
            (view.findViewById(R.id.inviteText) as TextView).text = view.context.getString(
                    R.string.incoming_request_on_moderation_text,
                    item.requester!!.displayedName,
                    item.circle!!.displayedName) + "(" + view.context.getString(R.string.from_requests) + " " + item.requested!!.displayedName + ")"
        } else
        {
            (view.findViewById(R.id.moderateStatusTv) as TextView).visibility = View.GONE
            (view.findViewById(R.id.accept) as ImageButton).apply {
                visibility = View.VISIBLE
                setOnClickListener { listener.onRequestAccept(item) }
            }
            (view.findViewById(R.id.inviteText) as TextView).text = view.context.getString(
                    R.string.incoming_request_text,
                    item.requester!!.displayedName)
        }
        (view.findViewById(R.id.date) as TextView).text = DateFormatter.getFormattedDateTime(item.createDate!!,
                1, 3)
        (view.findViewById(R.id.reject) as ImageButton).setOnClickListener { listener.onRequestReject(item) }
    }

    /**
     * Every RequestData is claimed here, with no filtering by account as the invite delegate does.
     */
    override fun itemIsForMe(item: DisplayableItem): Boolean = item is RequestData

    override fun layoutResourceId(): Int = R.layout.invite_item_layout
}
