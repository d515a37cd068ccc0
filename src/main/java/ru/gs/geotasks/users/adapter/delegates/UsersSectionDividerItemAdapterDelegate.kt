/*
 * Binds a section divider with a title and a show-on-map switch. The switch state is kept in the
 * default preferences under the item's keyForPrefs and defaults to true. Each toggle is reported
 * to the listener with that key. A divider whose key is NOT_ACTIVE_USERS_SHOWED_ON_MAP hides the
 * switch.
 */
package ru.gs.geotasks.users.adapter.delegates

import android.view.View
import android.widget.Switch
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.users.adapter.OnUsersAndInvitesListClickListener
import ru.gs.geotasks.users.adapter.UsersSectionDividerData

class UsersSectionDividerItemAdapterDelegate( val l: OnUsersAndInvitesListClickListener) : SimpleAdapterDelegate<UsersSectionDividerData>() {

    override fun itemIsForMe(item: DisplayableItem) = item is UsersSectionDividerData

    override fun layoutResourceId(): Int = R.layout.user_divider_list_item

    override fun bindView(itemView: View, item: UsersSectionDividerData) = with(itemView) {

        findViewById<TextView>(R.id.separatorDate).text = item.text

        if (item.keyForPrefs != "NOT_ACTIVE_USERS_SHOWED_ON_MAP") {
            findViewById<Switch>(R.id.showOnMapSwitcher).visibility = View.VISIBLE
            // The old listener is removed before isChecked is set, so restoring the saved state on
            // a recycled row does not fire onSwitchChecked, possibly with an earlier item's key.
            findViewById<Switch>(R.id.showOnMapSwitcher).setOnCheckedChangeListener(null)
            findViewById<Switch>(R.id.showOnMapSwitcher).isChecked = MyApp.getInstance().defaultPreferences.getBoolean(item.keyForPrefs, true)
            findViewById<Switch>(R.id.showOnMapSwitcher).setOnCheckedChangeListener { _, b ->
                l.onSwitchChecked(b, item.keyForPrefs)
            }
        } else {
            findViewById<Switch>(R.id.showOnMapSwitcher).visibility = View.GONE
        }
    }
}
