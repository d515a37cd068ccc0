/*
 * Binds a row for one tracked user from WrappedUser. The row shows the name, a status line
 * coloured by how recent the user's last location is, the distance from the device, and the user's
 * avatar icon. Row clicks go to the listener. The MainAdapterInterActor supplies per-row state on
 * each bind: whether the user is selected, which sets the background, and whether the user is on
 * the map, which hides or shows a veil view.
 */
package ru.gs.geotasks.users.adapter.delegates

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.users.WrappedUser
import ru.gs.geotasks.users.adapter.OnUsersAndInvitesListClickListener
import ru.gs.geotasks.utils.DistanceMeasure
import ru.gs.geotasks.utils.StatusOptions

class UserItemAdapterDelegate  (val l: OnUsersAndInvitesListClickListener,
                                val interActor: MainAdapterInterActor
                                ) : SimpleAdapterDelegate<WrappedUser>() {
    override fun itemIsForMe(item: DisplayableItem) = item is WrappedUser

    override fun layoutResourceId(): Int = R.layout.user_item


    override fun bindView(itemView: View, item: WrappedUser) = with(itemView) {

        val jUser = item.user
        findViewById<TextView>(R.id.name).text = jUser.name
        findViewById<TextView>(R.id.status).text = item.getLastKnownLocationDate(context)
        findViewById<TextView>(R.id.status).setTextColor(StatusOptions.getColorByLastDateOfLocation(context,item.user))

        val myLoc = MyApp.getLastKnownLocation()
        // The distance shows only when the user has a location with a nonzero date and the
        // device's own last location is known. In every other case it is hidden, which also clears
        // visibility left over from a recycled row.
        if (jUser.location == null || jUser.location.date == 0L){
            findViewById<TextView>(R.id.distance).visibility = View.GONE
        }else if (myLoc != null) {
            findViewById<TextView>(R.id.distance).visibility = View.VISIBLE
            findViewById<TextView>(R.id.distance).text =
                    DistanceMeasure.getDistanceToMeText(jUser.location.lat, jUser.location.lon)
        } else {
            findViewById<TextView>(R.id.distance).visibility = View.GONE
        }


        StatusOptions.setIconForUser(findViewById<CircleImageView>(R.id.userListImage), item.user, true)


        setOnClickListener { l.onUserClick(item, this) }

        // Both branches set a background, so a recycled row never keeps the highlight of a user
        // selected earlier.
        if (interActor.isThisUserSelected(item.userId)) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.footer_background))
        } else {
            // Restore the theme's default ripple/selector background
            val attrs = intArrayOf(R.attr.selectableItemBackground)
            val typedArray = context.obtainStyledAttributes(attrs)
            val backgroundResource = typedArray.getResourceId(0,0)
            setBackgroundResource(backgroundResource)
            typedArray.recycle()
        }

        if (interActor.isThisUserOnMap(item)) {
            findViewById<View>(R.id.veilView).visibility = View.GONE
        } else {
            findViewById<View>(R.id.veilView).visibility = View.VISIBLE
        }
    }

    /**
     * Implemented by the adapter's owner to answer, on every bind, whether a user is selected and
     * whether they are shown on the map.
     */
    interface MainAdapterInterActor {
        fun isThisUserSelected(userId: Long): Boolean
        fun isThisUserOnMap(user: WrappedUser): Boolean
    }
}
