/*
 * Base fragment for a list screen whose subclasses supply every view it uses. Once the view
 * exists, it makes the fragment the pull-to-refresh listener and gives the recycler a vertical
 * linear layout and an empty view. The three show methods then switch a ViewAnimator between its
 * progress, error and content children, and keep the optional action button hidden except on
 * content.
 */
package ru.gs.commonlist.simpleimpl

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ViewAnimator
import ru.gs.commonlist.EmptyRecyclerView
import ru.gs.commonlist.adapter.IndependentRecyclerAdapter

abstract class EmptyRecyclerFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    abstract fun getViewAnimatorView(): ViewAnimator

    abstract fun getSwipeRefreshView(): SwipeRefreshLayout

    abstract fun getRecyclerView(): EmptyRecyclerView

    abstract fun getAdapter(): IndependentRecyclerAdapter

    abstract fun getEmptyView(): View

    /**
     * May return null when the screen has no action button; the show methods skip it through the
     * ?. call.
     */
    abstract fun getFabView(): FloatingActionButton?

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getSwipeRefreshView().setOnRefreshListener(this)
        getRecyclerView().setHasFixedSize(true)
        getRecyclerView().setEmptyView(getEmptyView())

        val linearLayoutManager = LinearLayoutManager(getRecyclerView().context)
        getRecyclerView().layoutManager = linearLayoutManager
    }

    fun showProgress() {
        // Child indices 0, 1 and 2 are progress, error and content, so the animator's layout must
        // declare its children in that order.
        getViewAnimatorView().displayedChild = 0
        getFabView()?.visibility = View.INVISIBLE
    }

    fun showError() {
        getViewAnimatorView().displayedChild = 1
        getFabView()?.visibility = View.INVISIBLE
    }

    fun showContent() {
        getViewAnimatorView().displayedChild = 2
        getFabView()?.visibility = View.VISIBLE
    }

}
