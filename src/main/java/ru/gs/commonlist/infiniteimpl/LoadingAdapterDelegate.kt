/*
 * Renders a LoadingItem through a ViewSwitcher, showing child 1 when errorMode is set and child 0
 * otherwise.
 */
package ru.gs.commonlist.infiniteimpl

import android.view.View
import android.widget.Button
import android.widget.ViewSwitcher

import ru.gs.commonlist.R
import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate

class LoadingAdapterDelegate(var parentAdapterInteractor: AdapterInteractor) : SimpleAdapterDelegate<LoadingItem>() {
    override fun layoutResourceId() = R.layout.item_progress

    override fun itemIsForMe(item: DisplayableItem) = (item is LoadingItem)

    override fun bindView(itemView: View, item: LoadingItem) {

        val viewSwitcher = itemView.findViewById<View>(R.id.viewSwitcher) as ViewSwitcher
        val tryAgainButton = itemView.findViewById<View>(R.id.tryAgain) as Button

        if(item.errorMode){
            // A ViewSwitcher holds two children, so showNext toggles between them; the check keeps
            // a rebind from flipping a state that is already correct.
            if(viewSwitcher.displayedChild != 1) viewSwitcher.showNext()
            // The click switches back to child 0 before asking the adapter to fetch again;
            // errorMode on the item stays true until addItems clears it.
            tryAgainButton.setOnClickListener {
                viewSwitcher.showNext()
                parentAdapterInteractor.onTryAgainClicked()
            }
        }else{
            if(viewSwitcher.displayedChild != 0) viewSwitcher.showNext()
        }

    }
}
