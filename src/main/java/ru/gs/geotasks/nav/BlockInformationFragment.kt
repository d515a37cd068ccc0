/*
 * Shows why the current circle is blocked and lets the user refresh the app's dictionaries.
 * Creating the view starts a request for the circle's block cause. A blocked circle gets its text
 * shown, and a circle that is not blocked goes straight on to a dictionary refresh. Both
 * background jobs flip a two-child ViewSwitcher between a progress view and the content, and
 * deliver their results on the main thread. Their subscriptions are kept in fields so
 * onDestroyView can cancel them before the views go away.
 */
package ru.gs.geotasks.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.nav.container.ContentFragment
import ru.gs.geotasks.rest.receive.CircleBlockCause
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.utils.snack

import rx.Observable
import rx.Single
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class BlockInformationFragment : ContentFragment() {

    /**
     * Holds the content view at index CONTENT and the progress view at index PROGRESS;
     * showProgress relies on exactly this order.
     */
    lateinit var viewSwitcher: ViewSwitcher
    lateinit var circleBlockCauseText: TextView
    var observableForCatalogs: Single<Unit>? = null
    var subscriptionForCatalogs: Subscription? = null
    var observableForBlockCause: Observable<CircleBlockCause>? = null
    var subscriptionForBlockCause: Subscription? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_block_information, container, false)
        val updateCatalogsBtn = view.findViewById<View>(R.id.update_catalogs_btn)
        viewSwitcher = view.findViewById(R.id.block_inf_view_switcher) as ViewSwitcher
        circleBlockCauseText = view.findViewById(R.id.block_description_text) as TextView

        updateCatalogsBtn.setOnClickListener { updateCatalogs() }

        loadBlockCause()

        return view
    }

    fun updateCatalogs() {
        // defer runs updateAllDictionaries only when subscribed, so it runs on the new thread
        // rather than the caller's, and a thrown exception reaches the subscriber's onError
        // instead of crashing.
        observableForCatalogs = Single.defer {
            try {
                MyApp.updateAllDictionaries()
                Single.just(Unit)
            } catch (e: Exception) {
                Single.error(e)
            }
        }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

        // Results are posted to the main thread, so showProgress(true) below still runs before the
        // subscriber can hide the progress view again.
        subscriptionForCatalogs = observableForCatalogs!!.subscribe(getSubscriberForCatalogsUpdate())
        showProgress(true)
    }

    fun loadBlockCause() {
        observableForBlockCause = Rest2.apiService.getCircleBlockCause(MyApp.getCurrentCircleId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

        // The catalogs chain may take over from here, so the progress view shown below can stay up
        // until that refresh ends.
        subscriptionForBlockCause = observableForBlockCause!!.subscribe(getSubscriberCircleBlockCause())
        showProgress(true)

    }

    fun getSubscriberForCatalogsUpdate(): Subscriber<Unit> {
        return object : Subscriber<Unit>() {

            override fun onCompleted() {}

            override fun onError(e: Throwable) {
                showProgress(false)
                this@BlockInformationFragment.snack(e)
            }

            override fun onNext(u: Unit) {
                showProgress(false)
            }
        }
    }

    fun getSubscriberCircleBlockCause(): Subscriber<CircleBlockCause> {
        return object : Subscriber<CircleBlockCause>() {

            override fun onCompleted() {}

            override fun onError(e: Throwable) {
                showProgress(false)
                // On failure the screen falls back to a generic block message rather than staying
                // empty.
                circleBlockCauseText.text = getString(R.string.circle_block_default_cause)
                this@BlockInformationFragment.snack(e)
            }

            override fun onNext(c: CircleBlockCause) {
                // A circle that is not blocked skips showing text and starts the dictionary
                // refresh; the progress view stays until that refresh succeeds or fails.
                if (c.isBlocked) {
                    circleBlockCauseText.text = c.blockText
                    showProgress(false)
                } else {
                    updateCatalogs()
                }
            }
        }
    }

    /**
     * showNext cycles through the children, so with two of them it is a toggle that runs only when
     * the wanted child is not already shown. For example, with child 0 displayed, show=true calls
     * showNext once to reach 1. The isAdded check skips the change once the fragment is detached.
     */
    fun showProgress(show: Boolean) {
        if (isAdded) {
            if (show) {
                if (viewSwitcher.displayedChild != PROGRESS) {
                    viewSwitcher.showNext()
                }
            } else {
                if (viewSwitcher.displayedChild != CONTENT) {
                    viewSwitcher.showNext()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.common_menu, menu)
        // The logout item is hidden while the navigation drawer is open.
        menu.findItem(R.id.logout).isVisible = !hostNavigation.isDrawerOpen()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.logout -> {
                MyApp.logoutFromApp(activity)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun getTitle(): String? {
        return getString(R.string.circle_is_blocked)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops late results from touching views that no longer exist.
        subscriptionForCatalogs?.unsubscribe()
        subscriptionForBlockCause?.unsubscribe()
    }

    companion object {
        private const val PROGRESS: Int = 1
        private const val CONTENT: Int = 0
    }
}
