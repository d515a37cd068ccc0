/*
 * Renders one TrackingMode row in the tracking settings list. It fills the title and description
 * from the item's mode, shades the row gray when selected and white otherwise, and forwards taps
 * on the row to the listener passed in by TrackingSettingsAdapter.
 */
package ru.gs.geotasks.tracker.settings.adapter

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.tracker.settings.TrackingMode

class TrackingModeAdapterDelegate(private val onModeClickListener: TrackingSettingsAdapter.OnModeClickListener) : SimpleAdapterDelegate<TrackingMode>() {

    override fun itemIsForMe(item: DisplayableItem) = item is TrackingMode
    override fun layoutResourceId() = R.layout.tracking_settings_item_layout
    override fun bindView(itemView: View, item: TrackingMode) {
        itemView.findViewById<TextView>(R.id.title).setText(item.mode.title)
        itemView.findViewById<TextView>(R.id.desc).setText(item.mode.description)

        // The gray comes from resources and needs the view's context, while white is a framework
        // constant.
        val bgColor = if (item.selected)
            ContextCompat.getColor(itemView.context, R.color.background_gray)
        else
            Color.WHITE


        itemView.setBackgroundColor(bgColor)
        itemView.setOnClickListener { onModeClickListener.onModeClick(item) }
    }

}
