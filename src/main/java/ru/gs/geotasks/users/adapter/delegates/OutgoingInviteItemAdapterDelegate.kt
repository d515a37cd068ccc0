/*
 * Binds a row for an outgoing invite from InviteData. It fills the title and the second text line,
 * picks a name for the avatar icon, and sends clicks on the cancel button and on the whole row to
 * the listener. A public invite shows a fixed label and its expiry date. A private one shows the
 * invited name, or the phone when no name is set.
 */
package ru.gs.geotasks.users.adapter.delegates

import android.view.View
import android.widget.Button
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.users.adapter.OnUsersAndInvitesListClickListener
import ru.gs.geotasks.utils.DateFormatter
import ru.gs.geotasks.utils.StatusOptions

class OutgoingInviteItemAdapterDelegate(val l: OnUsersAndInvitesListClickListener) : SimpleAdapterDelegate<InviteData>() {
    override fun itemIsForMe(item: DisplayableItem) = item is InviteData

    override fun layoutResourceId(): Int = R.layout.outgoing_invite_list_item

    override fun bindView(itemView: View, item: InviteData) = with(itemView) {

        // Public links have no recipient, so the avatar shows an infinity sign
        val nameForAvatar: String = if (item.isPublic) {
            findViewById<TextView>(R.id.inviteName).text = context.getString(R.string.public_link)
            // deadDate is read with !!, so a public invite must carry it. The date is formatted
            // long and the time short, then appended to the "valid until" text.
            findViewById<TextView>(R.id.phone).text = context.getString(R.string.valid_until) +
                    DateFormatter.getFormattedDateTime(item.deadDate!!, DateFormat.LONG, DateFormat.SHORT)
            "∞"
        } else {
            // When invitedName is null, the phone fills the title, the second line and the avatar
            // name, so the phone must then be non-null.
            val name = if (item.invitedName != null) {
                findViewById<TextView>(R.id.inviteName).text = item.invitedName
                item.invitedName!!
            } else {
                findViewById<TextView>(R.id.inviteName).text = item.phone
                item.phone!!
            }
            findViewById<TextView>(R.id.phone).text = item.phone
            name
        }

        StatusOptions.setIconForInvite(findViewById<CircleImageView>(R.id.userListImage), nameForAvatar)



        findViewById<Button>(R.id.cancel).setOnClickListener { l.onInviteCancelClick(item) }
        setOnClickListener { l.onInviteClick(item) }
    }
}
