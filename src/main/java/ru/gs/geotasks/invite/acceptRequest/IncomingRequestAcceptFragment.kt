/*
 * Lists every stored circle with the invite settings and the user's rights for each one, and lets
 * the user accept or moderate an incoming request into the chosen circle. onCreate fills two maps
 * keyed by circle id. onCreateView passes those maps, and this fragment as the click listener, to
 * the adapter. A click shows the progress view and sends the status change on a new thread. On
 * success the activity gets RESULT_OK and finishes; on failure the content view comes back and an
 * error dialog is shown. The subscription is cancelled when the view is destroyed.
 */
package ru.gs.geotasks.invite.acceptRequest

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.invite.acceptRequest.adapter.CirclesListForRequestAcceptAdapter
import ru.gs.geotasks.rest.receive.invites.InviteStatus
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.InviteRequestStatusChange
import ru.gs.geotasks.tables.JCircle
import ru.gs.geotasks.tables.UserCircleData
import ru.gs.geotasks.tables.circleSettings.CircleSettings
import ru.gs.geotasks.tables.circleSettings.CommonInvitesSettings
import ru.gs.geotasks.utils.exceptions.Exc

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IncomingRequestAcceptFragment: Fragment(), OnDataInCircleItemClickListener {
    companion object {
        val REQUEST_ID_KEY = "REQUEST_ID_KEY"

        fun newInstance(requestId: Long): IncomingRequestAcceptFragment {
            val fragment = IncomingRequestAcceptFragment()
            val bundle = Bundle()
            bundle.putLong(REQUEST_ID_KEY, requestId)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var viewSwitcher: ViewSwitcher
    lateinit var recycler: RecyclerView
    lateinit var circlesAdapter: CirclesListForRequestAcceptAdapter
    /**
     * Invite settings per circle id. If two settings share an id, the later one replaces the
     * earlier one.
     */
    var rightsCatalogMap = hashMapOf<Long, CommonInvitesSettings>()
    /**
     * The user's membership data per circle id, taken from the account. Duplicate ids keep the
     * last entry.
     */
    var userRightsInCircleMap = hashMapOf<Long, UserCircleData>()

    var requestId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CircleSettings.getCirclesSettings().forEach {
            rightsCatalogMap.put(it.circleId, it.invites)
        }
        MyApp.getAccount().getCircles().forEach {
            userRightsInCircleMap.put(it.circleId, it)
        }
        // Falls back to 0 if the argument is missing, which matches the activity's default when
        // its extra is absent.
        requestId = arguments!!.getLong(REQUEST_ID_KEY, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_request_accept, container, false)
        viewSwitcher = rootView.findViewById(R.id.fragment_request_accept_view_switcher)
        recycler = rootView.findViewById(R.id.circles_list_recycler)
        circlesAdapter = CirclesListForRequestAcceptAdapter(rightsCatalogMap, userRightsInCircleMap,this)
        // Every stored circle goes to the adapter, not only the ones present in the two maps.
        val circles = JCircle.listAll(JCircle::class.java)
        circlesAdapter.addItems(circles)
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = circlesAdapter
        return rootView
    }

    override fun onAcceptClick(circleId: Long) {
        showProgress(true)
        val apiService = Rest2.apiService
        // Only the latest call is kept in subscription. A second click before the reply arrives
        // overwrites it, so onDestroyView cancels only that latest call.
        subscription = apiService.changeRequestStatus(requestId!!, InviteRequestStatusChange(InviteStatus.ACCEPTED, circleId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForRequest())
    }

    /**
     * Same flow as accept, but the request is sent with MODERATED status for the circle.
     */
    override fun onModerateClick(circleId: Long) {
        showProgress(true)
        val apiService = Rest2.apiService
        subscription = apiService.changeRequestStatus(requestId!!, InviteRequestStatusChange(InviteStatus.MODERATED, circleId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForRequest())
    }

    // child 1 is the progress view, child 0 the content
    fun showProgress(show: Boolean) {
        // showNext only toggles between the two children, so each branch checks first. Calling
        // showProgress(true) twice therefore leaves child 1 showing instead of flipping back to
        // the content.
        if (show) {
            if (viewSwitcher.displayedChild != 1)
                viewSwitcher.showNext()
        } else {
            if (viewSwitcher.displayedChild != 0)
                viewSwitcher.showNext()
        }
    }

    var observable: Observable<RequestData>? = null
    var subscription: Subscription? = null

    fun getSubscriberForRequest(): Subscriber<RequestData> {
        return object : Subscriber<RequestData>() {
            /**
             * Nothing to do here, because onNext has already finished the activity.
             */
            override fun onCompleted() {
            }

            /**
             * The returned data is not read. Any emitted item counts as success and ends the
             * screen with RESULT_OK.
             */
            override fun onNext(t: RequestData) {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }

            /**
             * Switches back to the content so the user can pick a circle again after the error
             * dialog.
             */
            override fun onError(e: Throwable) {
                showProgress(false)
                Exc.showErrorDialog(activity, e)
            }
        }
    }

    override fun onDestroyView() {
        // Cancelling here stops the callbacks from touching the view switcher or the activity
        // after the view is gone.
        subscription?.unsubscribe()
        super.onDestroyView()
    }
}
