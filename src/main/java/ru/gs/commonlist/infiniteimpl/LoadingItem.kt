/*
 * Placeholder item at the end of the feed; errorMode selects its retry state.
 */
package ru.gs.commonlist.infiniteimpl

import ru.gs.commonlist.adapter.DisplayableItem

class LoadingItem : DisplayableItem {
    var errorMode: Boolean = false
}
