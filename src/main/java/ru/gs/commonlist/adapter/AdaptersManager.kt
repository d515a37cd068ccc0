package ru.gs.commonlist.adapter

import android.util.SparseArray

/**
 * Хранит список зарегистрированных адаптеров для данного списка в виде Массива индекс - адаптер
 */
class AdaptersManager{
    var items = SparseArray<AdapterDelegate>()

    /**
     * Returns null for an unregistered view type.
     */
    operator fun get(itemViewType: Int): AdapterDelegate{
        return items.get(itemViewType)
    }

    /**
     * Keys are 0, 1, 2... in registration order, so a key equals the delegate's position.
     */
    fun add(item: AdapterDelegate){
        //index будет означать и по совместительству ID типа View
        val freeIndex = items.size()
        items.put(freeIndex, item)
    }

    //Перебираем все зарегистрированные адаптеры из массива пока не найдём подходящий для данного item.
    //Возвращаем Id его ViewType.
    fun getItemViewType(item: DisplayableItem): Int =
            (0..items.size() - 1).find {
                items[items.keyAt(it)].itemIsForMe(item)
            }.let { it ?: throw UnsupportedOperationException(
                    "Delegate Adapter for item:$item not found. Register proper delegate adapter for this type") }
}
