/*
 * Delegate for the loading row. It claims ProgressData items and inflates the progress layout, and
 * bindView does nothing because the row carries no data.
 */
package ru.gs.geotasks.user.profile.adapter.items

import android.view.View

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.user.profile.adapter.ProgressData

class ProgressItemAdapterDelegate : SimpleAdapterDelegate<ProgressData>()
{
    override fun itemIsForMe(item: DisplayableItem): Boolean = item is ProgressData

    override fun layoutResourceId(): Int = R.layout.progress_list_item

    override fun bindView(view: View, item: ProgressData)
    {
    }

}
