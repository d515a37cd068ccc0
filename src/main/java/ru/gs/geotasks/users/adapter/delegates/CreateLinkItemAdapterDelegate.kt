/*
 * Binds the one-button list row that starts invite creation. itemIsForMe claims CreateLinkItemData
 * items, and bindView takes the button's label and click target from the item's isPublic flag.
 * Clicks go to the listener passed to the constructor.
 */
package ru.gs.geotasks.users.adapter.delegates

import android.view.View
import android.widget.Button

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.users.adapter.CreateLinkItemData
import ru.gs.geotasks.users.adapter.OnUsersAndInvitesListClickListener

class CreateLinkItemAdapterDelegate(val l: OnUsersAndInvitesListClickListener) : SimpleAdapterDelegate<CreateLinkItemData>() {
    override fun itemIsForMe(item: DisplayableItem) = item is CreateLinkItemData

    override fun layoutResourceId(): Int = R.layout.create_link_list_item

    override fun bindView(itemView: View, item: CreateLinkItemData) = with(itemView) {

        // Both branches set the text and the listener on the same button, so a recycled row
        // switches fully between public and private mode.
        if (item.isPublic) {
            findViewById<Button>(R.id.createLinkBtn).text = context.getString(R.string.create_public_link)
            findViewById<Button>(R.id.createLinkBtn).setOnClickListener { l.onCreatePublicInviteClick() }
        } else {
            findViewById<Button>(R.id.createLinkBtn).text = context.getString(R.string.invite_user)
            findViewById<Button>(R.id.createLinkBtn).setOnClickListener { l.onCreatePrivateInviteClick() }

        }


    }
}
