/*
 * Orders users by name, case-sensitively, so "Bob" comes before "alice".
 */
package ru.gs.geotasks.users.adapter

import ru.gs.geotasks.users.WrappedUser
import java.util.Comparator

object UsersByNameComparator : Comparator<WrappedUser> {
    override fun compare(lhs: WrappedUser, rhs: WrappedUser): Int {
        return lhs.user.name.compareTo(rhs.user.name)
    }
}
