/*
 * Builds the recycler adapter for the circle list shown when accepting a request, registering one
 * delegate that shares the circle rights map, the user's per-circle data map and the click
 * listener passed in here.
 */
package ru.gs.geotasks.invite.acceptRequest.adapter

import java.util.HashMap

import ru.gs.commonlist.adapter.IndependentRecyclerAdapter
import ru.gs.geotasks.invite.acceptRequest.OnDataInCircleItemClickListener
import ru.gs.geotasks.tables.UserCircleData
import ru.gs.geotasks.tables.circleSettings.CommonInvitesSettings

class CirclesListForRequestAcceptAdapter(rights: HashMap<Long, CommonInvitesSettings>,
                                          userRightsInCircleMap: HashMap<Long, UserCircleData>,
                                          listener: OnDataInCircleItemClickListener) : IndependentRecyclerAdapter() {

    init {
        // Registering in init means the delegate is in place before the adapter binds any row.
        registerDelegateAdapters(CirclesListForRequestAcceptAdapterDelegate(rights, userRightsInCircleMap, listener))
    }

}
