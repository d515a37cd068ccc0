/*
 * Orders users by straight-line distance from the given location, nearest first, and puts users
 * without a position after all users who have one.
 */
package ru.gs.geotasks.users.adapter

import android.location.Location
import ru.gs.geotasks.users.WrappedUser
import java.util.Comparator

class UsersByDistanceComparator(private val myLocation: Location?) : Comparator<WrappedUser> {
    override fun compare(lhs: WrappedUser?, rhs: WrappedUser?): Int {
        return if (lhs?.position != null && rhs?.position != null) {
            lhs!!.location!!.distanceTo(myLocation).compareTo(rhs!!.location!!.distanceTo(myLocation))
        } else if (lhs?.position == null && rhs?.position == null) {
            0
        } else if (rhs?.position == null) {
            -1
        } else {
            1
        }
    }
}
