/*
 * Extends the independent adapter into an endless feed whose last item is a LoadingItem
 * placeholder, drawn by LoadingAdapterDelegate. Binding a position within END_THRESHOLD of the end
 * calls fetchFunc. The needToListenEndOfList flag then stays false until addItems brings a
 * non-empty page, so one fetch is requested per page. An empty page removes the placeholder and
 * stops fetching until a later non-empty addItems adds it back. showErrorDuringExtraDownloading
 * puts the placeholder into error mode, and from there the retry button calls fetchFunc again.
 */
package ru.gs.commonlist.infiniteimpl

import android.support.v7.widget.RecyclerView
import android.util.Log

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.adapter.IndependentRecyclerAdapter

//NOT THREAD SAFE (!!!)
open class InfiniteRecyclerAdapter : IndependentRecyclerAdapter(), AdapterInteractor {

    var fetchFunc: (() -> Unit)? = null
    private var needToListenEndOfList = true

    /**
     * The placeholder is added during construction, so a fresh adapter holds one item, and its
     * first bind already falls inside the threshold.
     */
    init {
        //Register the delegate adapter for the loading item
        registerDelegateAdapters(LoadingAdapterDelegate(this))
        //Сразу добавляем loadingItem
        addLoadingItem()
    }

    private fun addLoadingItem(){
        needToListenEndOfList = true
        items.add(LoadingItem())
        notifyItemInserted(items.lastIndex)
    }

    fun removeLoadingItem(){
        if(!items.isEmpty() && items.last() is LoadingItem) {
            needToListenEndOfList = false
            val removeIndex = items.lastIndex
            items.removeAt(removeIndex)
            notifyItemRemoved(removeIndex)
        }
    }

    //Обнаружен ли Item, с помощью которого пагинируется бесконечная лента
    fun isLoadingItemExist(): Boolean = items.size > 1 && items.last() is LoadingItem


    fun showErrorDuringExtraDownloading() {
        val item = items.last()//Что-то не так если lastItem не loading
        if(item is LoadingItem) {
            item.errorMode = true
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun onTryAgainClicked() {
        needToListenEndOfList = false
        fetchFunc?.invoke()
    }

    override fun removeItems() {
        super.removeItems()
        needToListenEndOfList = false
    }

    override fun addItems(newItems: List<DisplayableItem>) {
        //no items added? => we have reached endOfList => remove loading item
        if(newItems.size == 0) {
            Log.i("InfiniteRecyclerAdapter", "added items count = 0 so we remove Loading item")
            removeLoadingItem()
        }else {
            if (items.size == 0 || items.last() !is LoadingItem) {
                Log.i("InfiniteRecyclerAdapter", "inner items count = 0 / or Loading item not exist so we add Loading item")
                addLoadingItem()
            }
            if (items.last() is LoadingItem) (items.last() as LoadingItem).errorMode = false
            needToListenEndOfList = true
            // Inserting at lastIndex keeps the placeholder last: with [A, B, Loading] and two new
            // items, the items go to index 2 and Loading moves to index 4.
            val insertPosition = items.lastIndex
            items.addAll(insertPosition, newItems)
            notifyItemRangeInserted(insertPosition, newItems.size)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With END_THRESHOLD 4 and 10 items, binding position 6 or later requests the next page.
        if(needToListenEndOfList && position >= itemCount - END_THRESHOLD){
            needToListenEndOfList = false
            fetchFunc?.invoke()
        }
        super.onBindViewHolder(holder, position)
    }

    companion object {
        private var END_THRESHOLD = 4
    }
}
