/*
 * Binds Contact items to a row layout and reports taps on a row to the listener. The adapter picks
 * this delegate only for items that are Contact.
 */
package ru.gs.geotasks.contactsWindow.adapter

import android.view.View
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.contactsWindow.Contact
import ru.gs.geotasks.contactsWindow.OnContactDataClickListener

class ContactItemAdapterDelegate(val listener: OnContactDataClickListener): SimpleAdapterDelegate<Contact>() {
    override fun layoutResourceId(): Int = R.layout.contact_choice_fragment_item_layout

    override fun bindView(itemView: View, item: Contact) {
        itemView.findViewById<TextView>(R.id.contactName).text = item.name
        itemView.findViewById<TextView>(R.id.contactData).text = "${item.data}, ${item.label}"
        itemView.setOnClickListener { listener.onItemClick(item) }
    }

    override fun itemIsForMe(item: DisplayableItem): Boolean {
        return item is Contact
    }
}
