/*
 * Adapter delegate that builds each view holder by inflating the layout resource named by the
 * subclass, and forwards binding to the subclass's bindView with the item cast to T. The casts in
 * onBindViewHolder are unchecked, so callers must route only T items and this delegate's own
 * holders here.
 */
package ru.gs.commonlist.simpleimpl

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import ru.gs.commonlist.inflate
import ru.gs.commonlist.adapter.AdapterDelegate
import ru.gs.commonlist.adapter.DisplayableItem

abstract class SimpleAdapterDelegate<T : DisplayableItem> : AdapterDelegate {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return VH(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: DisplayableItem) {
        val h = holder as SimpleAdapterDelegate<T>.VH
        h.bind(item as T)
    }

    abstract fun layoutResourceId(): Int

    abstract fun bindView(view: View, item: T)

    /**
     * An inner class, so its constructor can call the enclosing delegate's layoutResourceId()
     * while inflating.
     */
    inner class VH constructor(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(layoutResourceId())) {

        fun bind(item: T) {
            this@SimpleAdapterDelegate.bindView(itemView, item)
        }
    }

}
