/*
 * A recycler adapter whose only registered delegate renders TrackingMode items and passes each row
 * click to the given OnModeClickListener.
 */
package ru.gs.geotasks.tracker.settings.adapter

import ru.gs.commonlist.adapter.IndependentRecyclerAdapter
import ru.gs.geotasks.tracker.settings.TrackingMode

class TrackingSettingsAdapter(onModeClickListener: OnModeClickListener) : IndependentRecyclerAdapter() {

    init {
        registerDelegateAdapters(TrackingModeAdapterDelegate(onModeClickListener))
    }

    interface OnModeClickListener {
        fun onModeClick(mode: TrackingMode)
    }
}
