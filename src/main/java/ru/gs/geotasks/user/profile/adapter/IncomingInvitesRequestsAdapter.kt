/*
 * Builds the profile screen list, with the top container item at position 0 and then the invite
 * and request sections, each made of a divider and its rows. The delegates registered in the init
 * block render each item kind. setAllItems and showInvitesRequestsProgress both rebuild the list
 * but keep whatever sits at position 0, so init() should run first to put the top container there.
 */
package ru.gs.geotasks.user.profile.adapter

import java.util.LinkedList

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.adapter.IndependentRecyclerAdapter
import ru.gs.geotasks.invite.InvitesDividerData
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.rest.receive.invites.InviteType
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.user.profile.adapter.items.IncomingInviteItemAdapterDelegate
import ru.gs.geotasks.user.profile.adapter.items.IncomingInvitesDividerItemAdapterDelegate
import ru.gs.geotasks.user.profile.adapter.items.IncomingRequestItemAdapterDelegate
import ru.gs.geotasks.user.profile.adapter.items.ProgressItemAdapterDelegate
import ru.gs.geotasks.user.profile.adapter.items.UserProfileItemAdapterDelegate

class IncomingInvitesRequestsAdapter(
        onDataInIncomingClickListener: OnDataInIncomingClickListener,
        onDataInProfileTopContainerClickListener: OnDataInProfileTopContainerClickListener)
    : IndependentRecyclerAdapter() {
    init {
        registerDelegateAdapters(
                UserProfileItemAdapterDelegate(onDataInProfileTopContainerClickListener),
                IncomingInviteItemAdapterDelegate(onDataInIncomingClickListener),
                IncomingRequestItemAdapterDelegate(onDataInIncomingClickListener),
                IncomingInvitesDividerItemAdapterDelegate(),
                ProgressItemAdapterDelegate())
    }

    /**
     * Items that are neither InviteData nor RequestData are dropped. Example: requests A(circle
     * 5), B(no circle), C(circle 7) and D(circle 5) give the sections [B], [A, D] and [C], and
     * circle groups follow the order in which each circle first appears.
     */
    fun setAllItems(newItems: List<DisplayableItem>) {
        val commonList = LinkedList<DisplayableItem>()
        val invitesList = LinkedList<InviteData>()
        val requestsList = LinkedList<RequestData>()
        val requestsListWithoutCircle = LinkedList<RequestData>()
        val requestsListByOneCircle = LinkedList<RequestData>()
        for (newItem in newItems) {
            if (newItem is InviteData) {
                invitesList.add(newItem)
            } else if (newItem is RequestData) {
                requestsList.add(newItem)
            }
        }
        if (invitesList.size > 1) {
            //sort from last
            invitesList.sortByDescending { it.createDate }
        }
        // This divider is added even when there are no invites, and then carries a count of 0, as
        // does the divider for requests with no circle.
        commonList.add(InvitesDividerData(InviteType.INVITE, invitesList.size))
        commonList.addAll(invitesList)
        for (r in requestsList) {
            if (r.circle == null) {
                requestsListWithoutCircle.add(r)
            }
        }
        if (requestsListWithoutCircle.size > 1) {
            //sort from last
            requestsListWithoutCircle.sortByDescending { it.createDate }
        }
        commonList.add(InvitesDividerData(InviteType.REQUEST, requestsListWithoutCircle.size))
        commonList.addAll(requestsListWithoutCircle)
        // Every request left here has a non-null circle, which the !! below relies on.
        requestsList.removeAll(requestsListWithoutCircle)
        // Each pass removes at least requestsList[0], since it matches its own circle id, so the
        // loop ends.
        while (requestsList.size != 0) {
            val currentCircle = requestsList[0].circle
            requestsListByOneCircle.clear()
            for (r in requestsList) {
                if (r.circle!!.id == currentCircle!!.id) {
                    requestsListByOneCircle.add(r)
                }
            }
            if (requestsListByOneCircle.size > 1) {
                //sort from last
                requestsListByOneCircle.sortByDescending { it.createDate }
            }
            commonList.add(InvitesDividerData(InviteType.REQUEST, requestsListByOneCircle.size, currentCircle!!.displayedName))
            commonList.addAll(requestsListByOneCircle)
            requestsList.removeAll(requestsListByOneCircle)
        }
        // The top item is read before clearing, so the current container and its photo flag
        // survive the rebuild.
        val top = topItem
        items.clear()
        items.add(top)
        items.addAll(commonList)
        notifyDataSetChanged()
    }

    fun updateTopContainer() {
        notifyItemChanged(0)
    }

    /**
     * Call this while the list is empty, so the top container becomes the item 0 that the other
     * methods read.
     */
    fun init() {
        addItem(ProfileTopContainerData(false))
    }

    /**
     * The list must not be empty; nothing happens unless item 0 is the top container.
     */
    fun showPhotoProgress(show: Boolean) {
        val item = items[0]
        if (item is ProfileTopContainerData) {
            item.isPhotoUpdating = show
            notifyItemChanged(0)
        }
    }

    /**
     * Every section is replaced by one progress row, and the top item stays in place.
     */
    fun showInvitesRequestsProgress() {
        val top = topItem
        items.clear()
        items.add(top)
        items.add(ProgressData())
        notifyDataSetChanged()
    }

    /**
     * When the list is empty this returns a new container with photo updating off, so both rebuild
     * methods always start with a top item.
     */
    val topItem: DisplayableItem
        get() {
            val top: DisplayableItem
            if (items.size != 0) {
                top = items[0]
            } else {
                top = ProfileTopContainerData(false)
            }
            return top
        }
}
