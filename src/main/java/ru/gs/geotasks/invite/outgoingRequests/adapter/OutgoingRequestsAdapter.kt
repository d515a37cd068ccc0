/*
 * List adapter for outgoing requests that registers the request row and divider delegates. Every
 * list passed in is first reduced to requests only, sorted newest first and headed by one divider
 * with their count.
 */
package ru.gs.geotasks.invite.outgoingRequests.adapter

import java.util.LinkedList

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.adapter.IndependentRecyclerAdapter
import ru.gs.geotasks.invite.InvitesDividerData
import ru.gs.geotasks.rest.receive.invites.InviteType
import ru.gs.geotasks.rest.receive.invites.RequestData

class OutgoingRequestsAdapter(
        listener: OnDataInOutgoingRequestClickListener
) : IndependentRecyclerAdapter() {
    init {
        registerDelegateAdapters(
                OutgoingRequestItemAdapterDelegate(listener),
                OutgoingInvitesDividerItemAdapterDelegate()
        )
    }

    /**
     * Each call adds its own divider, so two calls give two headers, each counting only its own
     * batch.
     */
    override fun addItems(newItems: List<DisplayableItem>) {
        super.addItems(configureItems(newItems))
    }

    /**
     * Appends the configured list straight to items without going through the base addItems.
     */
    fun setItemsAndConfigure(newItems: List<DisplayableItem>) {
        items.addAll(configureItems(newItems))
    }

    /** Оставляет только запросы, сортирует их по дате создания (новые первыми)
     *  и ставит перед ними разделитель с их количеством
     */
    fun configureItems(newItems: List<DisplayableItem>): List<DisplayableItem> {
        val commonList = LinkedList<DisplayableItem>()
        val requestsList = LinkedList<DisplayableItem>()

        for (item in newItems) {
            when (item) {
                is RequestData -> requestsList.add(item)
            }
        }
        // Items with a later createDate come first. A null createDate counts as smaller than any
        // value, so such requests end up last.
        if (requestsList.size>1) requestsList.sortByDescending { (it as RequestData).createDate }
        // The divider is added even when no requests remain, so an empty input gives a single
        // divider with count 0.
        commonList.add(InvitesDividerData(InviteType.REQUEST, requestsList.size))
        commonList.addAll(requestsList)
        return commonList
    }
}
