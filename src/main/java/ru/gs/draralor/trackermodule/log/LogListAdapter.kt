/*
 * Shows tracker log entries in a RecyclerView, binding each entry's date, formatted as
 * day.month.year hours:minutes:seconds, and its text value into a LogVH row inflated from the log
 * list item layout.
 */
package ru.gs.draralor.trackermodule.log

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import gs.geo4.me.R
import java.text.SimpleDateFormat
import java.util.LinkedList
import ru.gs.draralor.tracker.db.entity.TrackerLog

class LogListAdapter : RecyclerView.Adapter<LogVH>() {
    /**
     * Starts empty, so getItemCount returns 0 until a list is assigned; this adapter issues no
     * change notifications itself when the list is replaced.
     */
    var logList: List<TrackerLog> = LinkedList<TrackerLog>()
    private val extendedDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")

    override fun onBindViewHolder(holder: LogVH?, position: Int) {
        holder!!.date.text = extendedDateFormat.format(logList[position].date)
        holder.text.text = logList[position].value
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): LogVH =
            LogVH(LayoutInflater.from(parent!!.context).inflate(R.layout.tracking_log_list_item, parent, false))


    override fun getItemCount(): Int {
        return logList.size
    }
}
