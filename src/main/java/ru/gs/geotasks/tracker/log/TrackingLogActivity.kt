/*
 * Shows the tracker log in a list on a screen with an up arrow. onCreate sets up the recycler with
 * its adapter, then loads all entries once and hands them to the adapter; the subscription is kept
 * so onDestroy can cancel it.
 */
package ru.gs.geotasks.tracker.log

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem

import ru.gs.draralor.tracker.db.DbManager
import ru.gs.draralor.trackermodule.log.LogListAdapter
import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity

import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Shows the tracker's log, newest entry first. The entries are read from the tracker database off
 * the main thread.
 */
class TrackingLogActivity : DeepNavigationActivity() {

    private val logListAdapter = LogListAdapter()
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking_log)
        setUpDrawer(false)
        setTitle(R.string.tracking_log_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = findViewById<RecyclerView>(R.id.tracking_log_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = logListAdapter

        // The query and the sort run on the io scheduler, and the adapter is only touched on the
        // main thread; a failed read only prints the stack trace.
        subscription = Single.fromCallable { DbManager.getDbInstance().trackerLogDao().getAll().sortedByDescending { it.date } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ logs ->
                    logListAdapter.logList = logs
                    logListAdapter.notifyDataSetChanged()
                }, { e -> e.printStackTrace() })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a late result from reaching the adapter of a destroyed screen.
        subscription?.unsubscribe()
    }
}
