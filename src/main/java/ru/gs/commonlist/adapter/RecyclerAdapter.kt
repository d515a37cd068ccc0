package ru.gs.commonlist.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Component that takes all responsibility in adapters of RecyclerView.
 *
 * (1) Does not check items data of recycler view.
 * (2) Does not grow list count and does not paginate (just iterates through items list and manages adapters).
 * (3) Doesn't use partial update!
 * (4) Adapter IS NOT dynamically growable.
 *
 */
open class RecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays unset with the no-argument constructor until newItemsSource is called; earlier access
     * throws.
     */
    protected lateinit var items: MutableList<DisplayableItem>
    protected var adapters = AdaptersManager()

    constructor()

    constructor(items: MutableList<DisplayableItem>) {
        this.items = items
    }

    //В общем случае подразумевается что придётся менять весь список целиком. Не PartialUpdate!
    fun newItemsSource(items: MutableList<DisplayableItem>){
        this.items = items
        notifyDataSetChanged()
    }

    open fun registerDelegateAdapters(vararg adapters: AdapterDelegate) = adapters.forEach { this.adapters.add(it) }

    override fun getItemCount() = items.size

    /**
     * viewType is the key produced by getItemViewType, so it always names a registered delegate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = adapters[viewType].onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Recomputes the view type by scanning the delegates on every bind.
        adapters[getItemViewType(position)].onBindViewHolder(holder, items[position])
    }

    /**
     * A linear scan over the delegates, checked in registration order.
     */
    override fun getItemViewType(position: Int) =  adapters.getItemViewType(items[position])

}
