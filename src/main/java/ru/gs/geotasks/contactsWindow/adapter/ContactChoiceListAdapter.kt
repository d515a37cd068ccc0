/*
 * Shows contacts in a recycler list and narrows them by a search string. addItems keeps the full
 * list as the base for every search. filter passes the text to ContactFilter, whose results
 * replace the shown items through newItemsSource. onFilterComplete then redraws the list. addItems
 * must run before the first search, because notFilteredItems has no value until then.
 */
package ru.gs.geotasks.contactsWindow.adapter

import android.widget.Filter

import java.util.LinkedList

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.adapter.IndependentRecyclerAdapter
import ru.gs.geotasks.contactsWindow.Contact
import ru.gs.geotasks.contactsWindow.OnContactDataClickListener

class ContactChoiceListAdapter(listener: OnContactDataClickListener):IndependentRecyclerAdapter(), Filter.FilterListener {
    private val contactFilter = ContactFilter()
    init {
        registerDelegateAdapters(ContactItemAdapterDelegate(listener))
    }
    /**
     * Unfiltered source for every search, so a new search starts from all items rather than from
     * the last result.
     */
    private lateinit var notFilteredItems : List<DisplayableItem>
    override fun addItems(newItems: List<DisplayableItem>) {
        notFilteredItems = newItems
        super.addItems(newItems)
    }
    fun getFilter(): Filter {
        return contactFilter
    }
    /**
     * A null text leaves the current list unchanged. An empty text goes on to restore the full
     * list.
     */
    fun filter(text:String? = null){
        text?.let {
            getFilter().filter(text, this)
        }
    }

    override fun onFilterComplete(count: Int) {
        notifyDataSetChanged()
    }


    private inner class ContactFilter: Filter(){

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // An empty or null constraint returns the whole unfiltered list.
            if (constraint != null && constraint.isNotEmpty()) {

                val tempList = LinkedList<DisplayableItem>() // Contains the data that satisfies the search.
                // Only Contact items can match, so other item types disappear while a search is
                // active.
                for (i in notFilteredItems) {
                    if (i is Contact) {
                        // The match is a case-insensitive substring match on name or data: "ann"
                        // matches a contact named "Anna".
                        if (i.name!!.toLowerCase().contains(constraint.toString().toLowerCase()) || i.data!!.toLowerCase().contains(constraint.toString().toLowerCase())){
                            tempList.add(i)
                        }
                    }
                }
                filterResults.count = tempList.size
                filterResults.values = tempList
            } else {
                filterResults.count = notFilteredItems.size
                filterResults.values = notFilteredItems
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.values != null)
                // The results are copied into a new mutable list before they become the adapter's
                // item source.
                newItemsSource((results.values as List<DisplayableItem>).toMutableList())
            else newItemsSource(LinkedList<DisplayableItem>())
        }
    }

}
