/*
 * Adds pull-to-refresh and a retry button to EmptyErrorFragment, and hands both actions to
 * subclass code through onRefresh and onRefreshButtonClick.
 */
package ru.gs.geotasks

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.Button

abstract class EmptyErrorWithSwipeRefreshFragment : EmptyErrorFragment(), SwipeRefreshLayout.OnRefreshListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SwipeRefreshLayout>(gs.geo4.me.R.id.swipeRefresh)?.let {
            it.setOnRefreshListener(this)
            it.setColorSchemeResources(R.color.app_color_accent, R.color.app_default_color)
        }
    }

    override fun showError(throwable: Throwable) {
        super.showError(throwable)
        // The listener is set again on each showError call, replacing the previous one. Retry
        // switches to the progress child before handing control to onRefreshButtonClick.
        view!!.findViewById<Button>(R.id.tryAgainButton)?.let {
            it.setOnClickListener {
                showProgress()
                onRefreshButtonClick()
            }
        }
    }

    abstract fun onRefreshButtonClick()

}
