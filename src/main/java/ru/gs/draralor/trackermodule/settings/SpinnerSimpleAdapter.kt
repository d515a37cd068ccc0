/*
 * Supplies spinner rows for a list of strings. The closed spinner and its drop-down both go
 * through getView. getView reuses the recycled view when one is given and otherwise inflates the
 * simple spinner layout, then writes the string at that position into the row's label.
 */
package ru.gs.draralor.trackermodule.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import gs.geo4.me.R

class SpinnerSimpleAdapter(context: Context?,
                           private val items: List<String>) : ArrayAdapter<String>(context, R.layout.spinner_simple_layout, items) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    /**
     * Overwritten on every getView call, so it only points at the label of the most recently bound
     * row.
     */
    lateinit var title : TextView
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var conView = convertView
        if (conView == null) {
            conView = LayoutInflater.from(parent.context).inflate(R.layout.spinner_simple_layout, parent, false)
        }
        // Bind to the label of the view being returned, also when it is a recycled one
        title = conView!!.findViewById (R.id.spinner_item)
        title.text = items[position]

        return conView!!
    }
}
