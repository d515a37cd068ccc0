/*
 * Shows the user's outgoing requests (kind OUT, not overdue, status NEW or MODERATED), lets the
 * user cancel one, and opens a contact picker to create a new one. A ViewAnimator switches between
 * a progress view (child 0), an error view (child 1) and the content (child 2). List loads run on
 * a new thread and are delivered on the main thread to subscriptionForList, which replaces the
 * adapter's items. Cancelling goes through subscriptionForRequestStatusChange, which can drop the
 * entry from unConfiguredList and rebuilds the adapter from that list. Only the latest
 * subscription is stored, and onDestroy unsubscribes it.
 */
package ru.gs.geotasks.invite.outgoingRequests

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import android.widget.ViewAnimator

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.geotasks.R
import ru.gs.geotasks.contactsWindow.ContactChoiceActivity
import ru.gs.geotasks.invite.outgoingRequests.adapter.OnDataInOutgoingRequestClickListener
import ru.gs.geotasks.invite.outgoingRequests.adapter.OutgoingRequestsAdapter
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.rest.receive.invites.InviteKind
import ru.gs.geotasks.rest.receive.invites.InviteStatus
import ru.gs.geotasks.rest.receive.invites.InviteType
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.InviteRequestStatusChange
import ru.gs.geotasks.utils.exceptions.Exc
import ru.gs.geotasks.utils.snack

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class OutgoingRequestsActivity : DeepNavigationActivity(), SwipeRefreshLayout.OnRefreshListener, OnDataInOutgoingRequestClickListener {

    lateinit var recycler: RecyclerView
    lateinit var listAdapter: OutgoingRequestsAdapter
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var selectContactBtn: Button
    var subscription: Subscription? = null
    /**
     * Holds the list from the last successful load, so the adapter can be rebuilt after a cancel
     * without refetching. It is set only in subscriptionForList.onNext.
     */
    var unConfiguredList: MutableList<RequestData>? = null

    /**
     * Passed to startActivityForResult in selectContact and checked again in onActivityResult.
     */
    val REQUEST_CREATE_REQUEST_CODE = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outgoing_requests)
        setUpDrawer(false)

        listAdapter = OutgoingRequestsAdapter(this)
        recycler = findViewById(gs.geo4.me.R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = listAdapter
        // The recycler sits inside a NestedScrollView, so the outer scroll view handles the
        // scrolling.
        recycler.isNestedScrollingEnabled = false

        findViewById<NestedScrollView>(R.id.activity_outgoing_requests_scroll_view).scrollTo(0, 0)

        swipeRefresh = findViewById(gs.geo4.me.R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.setColorSchemeResources(R.color.app_color_accent, R.color.app_default_color)

        selectContactBtn = findViewById(R.id.select_contact_btn)
        selectContactBtn.setOnClickListener { selectContact() }

        // The full-screen progress view stays up until the first load moves to content or error.
        showProgress()
        downloadRequests()
    }

    fun selectContact() {
        startActivityForResult(ContactChoiceActivity.getIntent(this, InviteType.REQUEST), REQUEST_CREATE_REQUEST_CODE)
    }

    override fun onRequestCancel(item: RequestData) {
        showProgress()
        // item.id must be non-null. Overwriting the field means onDestroy can only unsubscribe
        // this latest call.
        subscription = Rest2.apiService.changeRequestStatus(
                item.id!!,
                InviteRequestStatusChange(InviteStatus.CANCELED))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriptionForRequestStatusChange)
    }

    override fun onRefresh() {
        // Unlike onCreate, a refresh keeps the current list visible and shows only the swipe
        // spinner.
        showRefreshLayout(true)
        downloadRequests()
    }

    fun downloadRequests() {
        subscription = getRequests()
                .subscribe(subscriptionForList)
    }

    fun getRequests(): Observable<List<RequestData>> {
        val params = HashMap<String, String>()
        params["kind"] = InviteKind.OUT.value
        params["overdue"] = "false"
        // Both statuses go in one comma-joined value, for example "<NEW>,<MODERATED>".
        params["statuses"] = InviteStatus.NEW.status + "," + InviteStatus.MODERATED.status
        return Rest2.apiService
                .downloadUsersRequestsAsObs(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * A getter, so every read builds a fresh Subscriber and each download gets its own instance.
     */
    val subscriptionForList: Subscriber<List<RequestData>> get() =
        object : Subscriber<List<RequestData>>() {
            override fun onCompleted() {}
            override fun onNext(list: List<RequestData>) {
                showRefreshLayout(false)
                // The cast assumes the returned list is mutable, because a cancel later removes
                // from it.
                unConfiguredList = list as MutableList<RequestData>
                listAdapter.removeItems()
                listAdapter.setItemsAndConfigure(list)
                listAdapter.notifyDataSetChanged()
                showContent()
            }

            override fun onError(e: Throwable?) {
                showRefreshLayout(false)

                // If items are already shown, they stay and the error appears as a snackbar. An
                // empty list switches to the full error view, which has a retry button.
                if (listAdapter.itemCount != 0) showSnackError(e!!)
                else showError(e!!)
            }
        }

    val subscriptionForRequestStatusChange: Subscriber<RequestData> get() =
        object : Subscriber<RequestData>() {
            override fun onCompleted() {}
            override fun onNext(t: RequestData) {
                showContent()
                var itemForRemove: DisplayableItem? = null

                // A returned status still NEW or MODERATED means the request is active, so nothing
                // is removed.
                if (t.status!! != InviteStatus.NEW && t.status!! != InviteStatus.MODERATED) {

                    // Поиск отменённой заявки среди показанных элементов
                    for (item in listAdapter.allItems()) {
                        if (item is RequestData)
                            if (item.id == t.id)
                                itemForRemove = item
                    }
                }

                // The adapter is rebuilt from unConfiguredList even when no item matched.
                if (itemForRemove != null) unConfiguredList!!.remove(itemForRemove)
                listAdapter.removeItems()
                listAdapter.setItemsAndConfigure(unConfiguredList as List<DisplayableItem>)
                listAdapter.notifyDataSetChanged()
            }

            override fun onError(e: Throwable?) {
                // A failed status change keeps the list as it was and only reports the error.
                showSnackError(e!!)
            }
        }

    fun showProgress() {
        val viewAnimatorView = findViewById<ViewAnimator>(R.id.viewAnimator)
        viewAnimatorView?.displayedChild = 0
    }

    fun showError(throwable: Throwable) {
        val viewAnimatorView = findViewById<ViewAnimator>(R.id.viewAnimator)
        val moreButton = findViewById<Button>(R.id.moreInfoButton)
        val tryAgainButton = findViewById<Button>(R.id.tryAgainButton)
        val errorText = findViewById<TextView>(R.id.errorText)
        viewAnimatorView?.displayedChild = 1
        // The formatted error supplies the visible text, and the same object is handed to the
        // feedback dialog.
        val error = Exc.format(throwable)
        errorText?.text = error.parsedError

        moreButton?.setOnClickListener {
            Exc.showFeedbackDialog(viewAnimatorView?.context, error)
        }

        // Retry goes back to the progress view before reloading, the same as the first load.
        tryAgainButton?.setOnClickListener {
            showProgress()
            downloadRequests()
        }
    }

    fun showContent() {
        val viewAnimatorView = findViewById<ViewAnimator>(R.id.viewAnimator)
        viewAnimatorView?.displayedChild = 2
    }

    fun showRefreshLayout(show: Boolean) {
        findViewById<SwipeRefreshLayout>(gs.geo4.me.R.id.swipeRefresh).isRefreshing = show
    }

    fun showSnackError(e: Throwable) {
        showContent()
        snack(e, R.id.activity_outgoing_requests_container)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful return from the contact picker triggers a reload. Every other result
        // goes to the superclass.
        if (requestCode == REQUEST_CREATE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            showProgress()
            downloadRequests()
        }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Stops delivery of a pending load or status change to a destroyed activity.
        subscription?.unsubscribe()
        super.onDestroy()
    }
}
