/*
 * Callback through which an item's view asks its adapter to retry loading.
 */
package ru.gs.commonlist.infiniteimpl

interface AdapterInteractor {
    fun onTryAgainClicked()
}
