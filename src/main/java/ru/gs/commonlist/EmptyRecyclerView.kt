/*
 * Extends RecyclerView so that a separately supplied view is shown only while the current adapter
 * has no items. setAdapter moves one data observer from the old adapter to the new one and
 * refreshes at once. The observer then refreshes on every change notification. setEmptyView does
 * not refresh by itself, so visibility catches up on the next setAdapter or notification.
 */
package ru.gs.commonlist

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

//Панель отображающая сообщение об отсутствии данных
open class EmptyRecyclerView : RecyclerView {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    private var mEmptyView: View? = null

    fun setEmptyView(emptyView: View) {
        mEmptyView = emptyView
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        val oldAdapter = getAdapter()
        // Unregistering from the old adapter first keeps a replaced adapter from toggling this
        // view's empty view.
        oldAdapter?.unregisterAdapterDataObserver(mDataObserver)
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver)
        }
        super.setAdapter(adapter)
        updateEmptyView()
    }

    /**
     * Each override calls the base method and then re-reads the item count, whatever kind of
     * change was reported.
     */
    private val mDataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateEmptyView()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            super.onItemRangeChanged(positionStart, itemCount, payload)
            updateEmptyView()
        }
    }

    /**
     * Shows the empty view at itemCount 0 and sets it GONE at 1 or more. With no empty view or no
     * adapter it changes nothing, so after setAdapter(null) the last state stays.
     */
    private fun updateEmptyView() {
        if (mEmptyView != null && adapter != null) {
            val showEmptyView = adapter.itemCount == 0
            mEmptyView!!.visibility = if (showEmptyView) View.VISIBLE else View.GONE
        }
    }
}
