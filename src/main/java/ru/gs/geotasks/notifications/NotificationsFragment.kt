/*
 * Shows the account's notifications in a pull-to-refresh list and opens ShowNotificationActivity
 * for a tapped item. A load starts on the first view creation, from the refresh menu item or from
 * a swipe; each builds a cached Rest2 observable and subscribes getSubscriber to it, and the
 * subscriber fills the adapter, publishes the unread count and hides the progress indicators. The
 * fragment is retained, so observable and subscription outlive view recreation: onDestroyView
 * unsubscribes, and the next onCreateView resubscribes to the cached result. mainView must be
 * inflated before any load starts, because the progress helpers look up their views through it.
 */
package ru.gs.geotasks.notifications

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewSwitcher

import ru.gs.commonlist.EmptyRecyclerView
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.nav.container.UpdatableContentFragment
import ru.gs.geotasks.notifications.adapter.NotificationsAdapter
import ru.gs.geotasks.notifications.adapter.OnNotificationClickListener
import ru.gs.geotasks.rest.receive.MyNotification
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.utils.snack

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NotificationsFragment : UpdatableContentFragment(),
        SwipeRefreshLayout.OnRefreshListener,
        OnNotificationClickListener{

    /**
     * Cached request of the latest load; it is null only until the first load, so its presence
     * tells onCreateView not to start another one.
     */
    var observable: Observable<List<MyNotification>>? = null
    /**
     * Live subscription to observable, set to null once a result arrives; a non-null, unsubscribed
     * value therefore means the view was torn down in the middle of a load.
     */
    var subscription: Subscription? = null

    lateinit var mainView: View
    lateinit var notificationsAdapter: NotificationsAdapter
    lateinit var notificationsList: ArrayList<MyNotification>

    override fun getTitle(): String = context!!.resources.getString(R.string.title_notification)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with observable, subscription and the list, across configuration
        // changes instead of recreating it.
        retainInstance = true
        notificationsList = ArrayList()
        notificationsAdapter = NotificationsAdapter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        Log.d("NotificationsFragment", "onCreateView")
        mainView = inflater.inflate(R.layout.fragment_notifications, container, false)

        mainView.apply {
            var emptyRecyclerView = findViewById<EmptyRecyclerView>(R.id.notifications_recycler_view)
            emptyRecyclerView.setEmptyView(mainView.findViewById<ViewSwitcher>(R.id.empty_list_view_switcher))
        }

        mainView.apply {
            findViewById<EmptyRecyclerView>(R.id.notifications_recycler_view)
                    .apply {
                        adapter = notificationsAdapter
                        layoutManager = LinearLayoutManager(context)
                    }

            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                setColorSchemeColors(ContextCompat.getColor(context, R.color.app_default_color))
                setOnRefreshListener(this@NotificationsFragment)
            }

        }

        // Only the very first view creation triggers a full-screen load; a recreated view of the
        // retained fragment keeps its existing observable.
        if(observable == null){
            startProcessLoadDataAsAtStart()
        }

        // If the previous view was destroyed while loading, onDestroyView unsubscribed;
        // subscribing a fresh subscriber to the cached observable delivers the same result to the
        // new view without a second request. After a finished load, subscription is null, so this
        // step is skipped.
        if(subscription?.isUnsubscribed == true){
            subscription = observable?.subscribe(getSubscriber())
        }

        return mainView
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
            super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The refresh action is added only while the host drawer is closed.
        if(!hostNavigation.isDrawerOpen && inflater != null) {
            inflater.inflate(R.menu.notifications_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when(it.itemId){
                R.id.refresh ->{
                    startProcessLoadDataAsAtStart()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the subscriber so it no longer touches the destroyed mainView; the cached
        // observable keeps its result for the next view.
        subscription?.unsubscribe()
    }

    override fun onCircleUpdated(newCircleId: Long) {
        TODO("not implemented")
    }

    override fun onRefresh() {
        // A swipe uses the swipe spinner and leaves the content visible instead of hiding it.
        startProcessLoadData()
    }

    override fun notificationClick(notification: MyNotification) {
        val intent = Intent(activity, ShowNotificationActivity::class.java)
        intent.putExtra(ShowNotificationActivity.NOTIFICATION, notification)
        activity?.startActivity(intent)
    }

    /**
     * Hides the content and shows the full-screen progress view before loading; endProcessLoadData
     * reverses both.
     */
    private fun startProcessLoadDataAsAtStart(){
        mainView.findViewById<FrameLayout>(R.id.fragment_notifications_main_data).visibility = View.GONE
        mainView.findViewById<RelativeLayout>(R.id.common_progress_view_container).visibility = View.VISIBLE

        loadDataAndSubscribe()
    }

    private fun startProcessLoadData(){
        mainView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        loadDataAndSubscribe()
    }

    /**
     * Resets both entry states at once, showing the content, hiding the progress view and stopping
     * the swipe spinner, so it fits either start helper and both success and error.
     */
    private fun endProcessLoadData(){
        Log.d("NotificationsFragment", "endProcessLoadData")
        mainView.findViewById<FrameLayout>(R.id.fragment_notifications_main_data).visibility = View.VISIBLE
        mainView.findViewById<RelativeLayout>(R.id.common_progress_view_container).visibility = View.GONE

        mainView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    private fun updateNotificationsRecyclerView(list: List<MyNotification>){
        // Copies the items into the fragment-owned list, which the adapter then receives whole.
        notificationsList.clear()
        notificationsList.addAll(list)
        notificationsAdapter.setAllItems(notificationsList)
    }

    private fun loadDataAndSubscribe(){
        Log.d("NotificationsFragment", "loadDataAndSubscribe")
        val params = mutableMapOf<String, Boolean>()
        // The network call runs on a new thread and its results arrive on the main thread; cache()
        // makes later subscribers replay the single response instead of calling the server again.
        // Each call replaces observable, so a refresh starts a new request.
        observable = Rest2.apiService.getNotification(MyApp.getAccount().id, params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .cache()
        subscription = observable?.subscribe(getSubscriber())
    }

    /**
     * Builds a new subscriber for each subscription, because an unsubscribed RxJava 1 Subscriber
     * cannot be reused.
     */
    fun getSubscriber() : Subscriber<List<MyNotification>>{
        return object : Subscriber<List<MyNotification>>() {
            override fun onNext(myNotifications: List<MyNotification>?) {
                Log.d("Subscriber", "onNext")
                myNotifications?.let {
                    // An empty or null list leaves the previous items and the menu count
                    // untouched, but the progress state still ends.
                    if(it.isNotEmpty()) {
                        // Counts the items whose isRead is false; for three notifications with one
                        // of them read, the label becomes 2.
                        val countNotReadedNotifications = it.filter { !it.isRead }.size
                        saveCountNotifications(countNotReadedNotifications)
                        updateNotificationsRecyclerView(it)
                    }
                }
                endProcessLoadData()
                // Marks the load as finished so onCreateView will not resubscribe to it.
                subscription = null
            }

            override fun onCompleted() {
                Log.d("Subscriber", "onCompleted")
            }

            override fun onError(e: Throwable) {
                Log.d("Subscriber", "onError")
                // Clears the progress state first, then reports the error through the snack
                // helper; subscription is left as it is.
                endProcessLoadData()
                this@NotificationsFragment.snack(e)
            }
        }
    }


    fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    companion object {

        /**
         * Attaches an empty arguments bundle to a new instance.
         */
        fun getInstance(): NotificationsFragment {
            val fragment = NotificationsFragment.newInstance()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        fun newInstance() = NotificationsFragment()
    }
}
