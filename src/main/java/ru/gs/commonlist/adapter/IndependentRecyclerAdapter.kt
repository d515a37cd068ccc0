package ru.gs.commonlist.adapter

//NOT THREAD SAFE (!!!)
//Не привязанный адаптер списка.
//Позволяет производить операции с добавлением, удалением, заменой данных
open class IndependentRecyclerAdapter : RecyclerAdapter(ArrayList()) {

    open fun addItem(item: DisplayableItem){
        addItems(listOf(item))
    }

    open fun addItemToBegin(item: DisplayableItem){
        addItemsToBegin(listOf(item))
    }

    //В конец списка
    open fun addItems(newItems: List<DisplayableItem>){
        val insertPosition = items.size
        items.addAll(newItems)
        // Inserted range starts at the old size: adding 3 to 5 items notifies positions 5..7.
        notifyItemRangeInserted(insertPosition, newItems.size)
    }

    //В начало
    open fun addItemsToBegin(newItems: List<DisplayableItem>){
        val insertPosition = 0
        items.addAll(insertPosition, newItems)
        notifyItemRangeInserted(insertPosition, newItems.size)
    }

    //Удалить все item-ы
    open fun removeItems(){
        val size = items.size
        items.clear()
        // Count is taken before clearing; after clear it would be 0.
        notifyItemRangeRemoved(0, size)
    }

    //Удалить item
    open fun removeItem(item: DisplayableItem): Boolean{
        // The index must be taken before removal; remove drops only the first equal item.
        val index = items.indexOf(item)
        val isRemoved = items.remove(item)
        if(isRemoved) {
            notifyItemRemoved(index)
        }
        return isRemoved
    }

    /**
     * Returns the live backing list, not a copy.
     */
    open fun allItems(): List<DisplayableItem> = items

}
