/*
 * Defines one view type: it claims matching items, creates their view holder and binds an item
 * into it.
 */
package ru.gs.commonlist.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

interface AdapterDelegate {

    fun itemIsForMe(item: DisplayableItem): Boolean

    fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: DisplayableItem)

}
