/*
 * Holds the date and text labels of one log row, found by id once when the holder is created.
 */
package ru.gs.draralor.trackermodule.log

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import gs.geo4.me.R

class LogVH constructor(itemView: View?) : RecyclerView.ViewHolder(itemView) {
    val date: TextView = itemView!!.findViewById(R.id.date)
    val text: TextView = itemView!!.findViewById(R.id.text)
}
