/*
 * Base fragment for list screens that finds its views by id instead of having subclasses supply
 * them. If the layout has a recycler, the recycler gets a vertical linear layout and the view with
 * id empty. showProgress, showError and showContent pick animator children 0, 1 and 2. They
 * dereference view with !!, so they must only be called while the fragment's view exists.
 */
package ru.gs.geotasks

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator
import ru.gs.commonlist.EmptyRecyclerView
import ru.gs.geotasks.utils.exceptions.Exc

open class EmptyErrorFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EmptyRecyclerView>(gs.geo4.me.R.id.recycler)?.let {

            it.setHasFixedSize(true)
            // getView() already returns the view passed in here, since onViewCreated runs after
            // the view is created.
            val empty = getView()!!.findViewById<LinearLayout>(R.id.empty)
            it.setEmptyView(empty)
            val linearLayoutManager = LinearLayoutManager(it.context)
            it.layoutManager = linearLayoutManager
        }
    }

    fun showProgress() {
        view!!.findViewById<ViewAnimator>(R.id.viewAnimator)?.displayedChild = 0
    }

    /**
     * Open so that subclasses can add handling after the error child and its text are set.
     */
    open fun showError(throwable: Throwable) {
        val viewAnimatorView = view!!.findViewById<ViewAnimator>(R.id.viewAnimator)
        val moreInfoButton = view!!.findViewById<Button>(R.id.moreInfoButton)
        val errorText = view!!.findViewById<TextView>(R.id.errorText)

        viewAnimatorView?.displayedChild = 1
        // The same formatted object supplies the text shown here and is passed to the feedback
        // dialog by the more-info button.
        val exc = Exc.format(throwable)
        errorText?.setText(exc.parsedError)

        moreInfoButton?.setOnClickListener {
            Exc.showFeedbackDialog(viewAnimatorView?.context, exc)
        }
    }

    fun showContent() {
        view!!.findViewById<ViewAnimator>(R.id.viewAnimator)?.displayedChild = 2
    }

}
