/*
 * Builds one recycler list holding a circle's users and outgoing invites. setUsersAndInvites
 * copies the input into usersList and invitesList, and configureItems sorts those copies and then
 * filters them with the search text from interActor. CommonFilter picks matching users and
 * personal invites on the Filter worker thread, and publishResults stores them in filteredList.
 * Then the adapter's own onFilterComplete splits filteredList by type, groups users under
 * freshness dividers, adds create-link rows and an invites header, and rebuilds items. Selection
 * lives in selectedUser, which user rows query through MainAdapterInterActor.
 */
package ru.gs.geotasks.users.adapter

import android.widget.Filter
import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.adapter.RecyclerAdapter
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.tables.circleSettings.CircleSettings
import ru.gs.geotasks.tables.circleSettings.CommonInvitesSettings
import ru.gs.geotasks.users.WrappedUser
import ru.gs.geotasks.users.adapter.delegates.CreateLinkItemAdapterDelegate
import ru.gs.geotasks.users.adapter.delegates.OutgoingInviteItemAdapterDelegate
import ru.gs.geotasks.users.adapter.delegates.OutgoingInvitesDividerItemAdapterDelegate
import ru.gs.geotasks.users.adapter.delegates.UserItemAdapterDelegate
import ru.gs.geotasks.users.adapter.delegates.UsersSectionDividerItemAdapterDelegate
import java.util.Collections
import java.util.LinkedList

class UsersAndInvitesAdapter(l: OnUsersAndInvitesListClickListener, val interActor: UsersFragmentInterActor) : RecyclerAdapter(ArrayList<DisplayableItem>()), Filter.FilterListener, UserItemAdapterDelegate.MainAdapterInterActor {

    /**
     * Only userId is compared when rows ask whether they are selected.
     */
    private var selectedUser: WrappedUser? = null
    /**
     * Each pipeline stage gets its own list (raw, sorted, filtered, with dividers), so re-sorting
     * or re-filtering reruns from the raw lists without losing input.
     */
    var usersList = LinkedList<WrappedUser>()
    private var usersSortedList = LinkedList<WrappedUser>()
    private var usersFilteredList = LinkedList<WrappedUser>()
    private var usersSeparatedList = LinkedList<DisplayableItem>()
    var invitesList = LinkedList<InviteData>()
    private var invitesSortedList = LinkedList<InviteData>()
    private var invitesFilteredList = LinkedList<InviteData>()
    private var invitesSeparatedList = LinkedList<DisplayableItem>()
    /**
     * Written by publishResults and read by onFilterComplete; Filter calls them in that order, so
     * this holds the current result when the listener runs.
     */
    private var filteredList = LinkedList<DisplayableItem>()
    private var commonFilter = CommonFilter()

    init {
        registerDelegateAdapters(UsersSectionDividerItemAdapterDelegate(l),
                UserItemAdapterDelegate(l,this),
                CreateLinkItemAdapterDelegate(l),
                OutgoingInvitesDividerItemAdapterDelegate(),
                OutgoingInviteItemAdapterDelegate(l))
    }

    /**
     * Clears only the displayed rows; the source lists stay, so a later configureItems restores
     * them.
     */
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setUsersAndInvites(newUsers: List<WrappedUser>, newInvites: List<InviteData>) {
        // The lock covers the copies, the sorting and the filter request; the filtered rows arrive
        // later through onFilterComplete.
        synchronized(this) {
            setUsers(newUsers)
            setInvites(newInvites)
            configureItems()
        }
    }

    fun setInvites(newInvites: List<InviteData>) {
        this.invitesList.clear()
        this.invitesList.addAll(newInvites)
    }

    fun setUsers(newUsers: List<WrappedUser>) {
        this.usersList.clear()
        this.usersList.addAll(newUsers)
    }

    /**
     * Order matters: filtering reads usersSortedList and invitesSortedList, so both must be sorted
     * first.
     */
    fun configureItems() {
        configureUsers()
        configureInvites()
        filter()
    }

    fun configureUsers() {
        // A usersSortType of 0 selects name order; any other value selects distance order.
        if (MyApp.getInstance().usersSortType == 0) {
            sortUsersByName()
        } else {
            sortUsersByDistanceToMe()
        }
    }

    fun configureInvites() {
        val sortedInvites = LinkedList(invitesList)
        sortedInvites.sortWith(InvitesComparator)
        invitesSortedList = sortedInvites
    }

    fun sortUsersByName() {
        val sortedUsers = LinkedList(usersList)
        Collections.sort(sortedUsers, UsersByNameComparator)
        usersSortedList = sortedUsers
    }

    fun sortUsersByDistanceToMe() {
        val sortedUsers = LinkedList(usersList)
        val myLocation = MyApp.getLastKnownLocation()
        // With no known location the copy is left in input order.
        if (MyApp.getLastKnownLocation() != null) {
            sortedUsers.sortWith(UsersByDistanceComparator(myLocation))
        }
        usersSortedList = sortedUsers
    }

    fun filter() {
        // This adapter, not CommonFilter, is passed as the listener, so the list is rebuilt in
        // onFilterComplete here.
        commonFilter.filter(interActor.getSearchText(),this)
    }

    /**
     * The count is ignored; the rows come from filteredList, and the sorted order survives within
     * each group.
     */
    override fun onFilterComplete(count: Int) {
        usersFilteredList.clear()
        invitesFilteredList.clear()

        for (item in filteredList) {
            if (item is WrappedUser) {
                usersFilteredList.add(item)
            } else if (item is InviteData) {
                invitesFilteredList.add(item)
            }
        }
        addUsersDividers()
        addInvitesDividers()
        createCommonList()
        // The filter made here delivers on the main thread, so the list and its notify are one step.
        notifyDataSetChanged()
    }

    fun addUsersDividers() {
        usersSeparatedList.clear()
        val activeUsers = LinkedList<WrappedUser>()
        val oneHourAgoAndMoreActiveUsers = LinkedList<WrappedUser>()
        val oneDayAgoAndMoreActiveUsers = LinkedList<WrappedUser>()
        val notActiveUsers = LinkedList<WrappedUser>()
        for (user in usersFilteredList) {
            if (user.position != null) {
                // Age is measured from now. Example: a fix 90 minutes old is 5,400,000 ms, which
                // is not under 3,600,000 but is under 86,400,000, so the user goes into the
                // one-hour group.
                if (System.currentTimeMillis() - user.lastLocationDate < 60 * 60 * 1000) {
                    activeUsers.add(user)
                } else if (System.currentTimeMillis() - user.lastLocationDate < 24 * 60 * 60 * 1000) {
                    oneHourAgoAndMoreActiveUsers.add(user)
                } else {
                    oneDayAgoAndMoreActiveUsers.add(user)
                }
            } else {
                // A user with no position goes into the last group whatever its lastLocationDate
                // is.
                notActiveUsers.add(user)
            }
        }
        // A divider is added only for a group that has users, so empty sections show no header.
        if (!activeUsers.isEmpty()) {
            this.usersSeparatedList.add(UsersSectionDividerData(
                    MyApp.getInstance().getString(R.string.active), "ACTIVE_USERS_SHOWED_ON_MAP"))
            this.usersSeparatedList.addAll(activeUsers)
        }
        if (!oneHourAgoAndMoreActiveUsers.isEmpty()) {
            this.usersSeparatedList.add(UsersSectionDividerData(
                    MyApp.getInstance().getString(R.string.one_hour_ago_and_more), "ONE_HOUR_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP"))
            this.usersSeparatedList.addAll(oneHourAgoAndMoreActiveUsers)
        }
        if (!oneDayAgoAndMoreActiveUsers.isEmpty()) {
            this.usersSeparatedList.add(UsersSectionDividerData(
                    MyApp.getInstance().getString(R.string.one_day_ago_and_more), "ONE_DAY_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP"))
            this.usersSeparatedList.addAll(oneDayAgoAndMoreActiveUsers)
        }

        if (!notActiveUsers.isEmpty()) {
            this.usersSeparatedList.add(UsersSectionDividerData(
                    MyApp.getInstance().getString(R.string.data_does_not_exist), "NOT_ACTIVE_USERS_SHOWED_ON_MAP"))
            this.usersSeparatedList.addAll(notActiveUsers)
        }
    }

    fun addInvitesDividers() {
        invitesSeparatedList.clear()
        // With no matching invites, the header is left out as well.
        if (!invitesFilteredList.isEmpty()) {
            this.invitesSeparatedList.add(OutgoingInvitesDividerItemData(MyApp.getInstance().getString(R.string.sent_invites)))
            this.invitesSeparatedList.addAll(invitesFilteredList)
        }
    }

    fun createCommonList() {
        items.clear()
        // Row order is users with their dividers, then the two create-link rows, then the invites.
        items.addAll(usersSeparatedList)
        if (canCreateLinks()) {
            items.add(CreateLinkItemData(false))
            items.add(CreateLinkItemData(true))
        }
        items.addAll(invitesSeparatedList)
    }

    fun canCreateLinks(): Boolean {
        // No settings for the current circle means no create-link rows.
        val circleSettings = CircleSettings.getOneCircleSettings(MyApp.getCurrentCircleId())
        circleSettings?.apply {
            val currentCircle = MyApp.getCurrentCircle()
            // An owner or admin whose own mode is not ALL still falls through to the user rule.
            // Example: an owner with owner mode not ALL and user mode ALL gets true.
            return if (currentCircle != null && currentCircle.ownerId == MyApp.getAccount().id && circleSettings.invites.owner == CommonInvitesSettings.RightsMode.ALL) {
                true
            } else if (currentCircle != null && currentCircle.isAdmin && circleSettings.invites.admin == CommonInvitesSettings.RightsMode.ALL) {
                true
            } else {
                circleSettings.invites.user == CommonInvitesSettings.RightsMode.ALL
            }
        }
        return false
    }

    /**
     * A full refresh lets every visible user row ask isThisUserSelected again.
     */
    fun setSelectedUser(userToSelect: WrappedUser) {
        selectedUser = userToSelect
        notifyDataSetChanged()
    }

    fun removeSelection() {
        selectedUser = null
        notifyDataSetChanged()
    }

    fun getSelectedPos(): Int {
        // Returns -1 when nothing is selected or when the selected user is not among the shown
        // rows, for example after a search hides it.
        return selectedUser?.let { items.indexOf(it as DisplayableItem) } ?: -1
    }

    override fun isThisUserSelected(id: Long): Boolean {
        return if (selectedUser != null) {
            selectedUser!!.userId == id
        } else false
    }

    override fun isThisUserOnMap(wrappedUser: WrappedUser): Boolean {
        return interActor.existsOnMap(wrappedUser)
    }

    interface UsersFragmentInterActor {
        fun existsOnMap(wrappedUser: WrappedUser): Boolean
        fun getSearchText():String
    }

    /**
     * performFiltering runs on the Filter worker thread; publishResults runs on the thread that
     * started filtering.
     */
    private inner class CommonFilter : Filter(), Filter.FilterListener {
        override fun onFilterComplete(count: Int) {

        }
        @Suppress("UNCHECKED_CAST")
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // A null or empty search keeps every user and every invite, public links included.
            if (constraint != null && constraint.isNotEmpty()) {
                val tempList = LinkedList<DisplayableItem>()
                for (user in usersSortedList) {
                    // Matching is a case-insensitive substring test on the name, so "an" matches
                    // both "Anna" and "Ivan".
                    if (user.user.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(user)
                    }
                }
                for (invite in invitesSortedList) {
                    val text = if (invite.invitedName != null) {
                        invite.invitedName
                    } else invite.phone
                    // Public links never match a non-empty search, so they disappear while
                    // searching.
                    if (!invite.isPublic) {
                        if (text!!.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(invite)
                        }
                    }
                }
                filterResults.values = tempList
            } else {
                val list = LinkedList<DisplayableItem>()
                list.addAll(usersSortedList)
                list.addAll(invitesSortedList)
                filterResults.values = list
            }
            return filterResults
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // A null result becomes an empty list, so onFilterComplete always has a list to read.
            if (results.values != null) {
                filteredList = results.values as LinkedList<DisplayableItem>
            } else {
                filteredList = LinkedList<DisplayableItem>()
            }
        }
    }
}
