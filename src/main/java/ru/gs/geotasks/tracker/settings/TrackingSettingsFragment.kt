/*
 * Lists the locally stored monitoring modes and applies the one the user taps. On creation a
 * background Single loads every JMonitoringMode into modesMap and finds the default id. Back on
 * the main thread it resolves the current mode, marks it selected and fills the adapter. A tap
 * goes through onModeClick to saveSettings, which pushes the mode, places and sender id to the
 * tracker on a plain thread and closes the activity.
 */
package ru.gs.geotasks.tracker.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.Crashlytics
import com.orm.SugarRecord

import ru.gs.commonlist.EmptyRecyclerView
import ru.gs.geotasks.EmptyErrorFragment
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.tables.JMonitoringMode
import ru.gs.geotasks.tables.JPlace
import ru.gs.geotasks.tracker.settings.adapter.TrackingSettingsAdapter
import ru.gs.draralor.tracker.TrackerManager
import ru.gs.draralor.tracker.core.enums.UseFeature
import ru.gs.draralor.tracker.db.entity.TrackerPlace

import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TrackingSettingsFragment : EmptyErrorFragment(), TrackingSettingsAdapter.OnModeClickListener {

    /**
     * Keyed by mode id; insertion order follows findAll, which decides ties in the default and
     * lowest-level lookups.
     */
    private var modesMap = LinkedHashMap<Long, TrackingMode>()
    private lateinit var selectedMode: TrackingMode

    private lateinit var modesAdapter: TrackingSettingsAdapter
    /**
     * Stays -1 when no mode has isDefault set.
     */
    private var defaultTrackingModeId: Long = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining keeps modesMap across rotation, so the database load runs once per fragment.
        retainInstance = true
        setHasOptionsMenu(true)

        modesAdapter = TrackingSettingsAdapter(this)
        setUpModesList()
    }

    private lateinit var subscription: Subscription

    private fun setUpModesList() {
        subscription = Single.defer {
            try {
                getModesForUserFromServerModes()
                Single.just(Unit)
            } catch (e: Exception) {
                Single.error(e)
            }
        }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The result can arrive after the fragment is detached, so the UI is touched
                    // only while added.
                    if (isAdded) {
                        showContent()

                        var selectedModeId = MyApp.getTrackingManager().getCurrentMode()
                        // Lookup order is the stored current mode, then the default, then the
                        // lowest hardLevel. Example: stored 7 is missing and default 3 exists, so
                        // 3 is chosen and saved.
                        if (selectedModeId == (-1L) || !modesMap.containsKey(selectedModeId)) {
                            selectedModeId = defaultTrackingModeId
                            if (selectedModeId == (-1L) || !modesMap.containsKey(selectedModeId)) {
                                Crashlytics.logException(Exception("There is no default monitoring mode!"))
                                TrackerManager.saveLogForSender("Нет ни одного дефолтного режима!")
                                // Fall back to the mode with the lowest hard level
                                selectedModeId = modesMap.values.asSequence().minBy { it.mode.hardLevel }?.mode?.id ?: -1L
                            }
                            // The choice is written back only when the stored mode was unusable.
                            // With an empty map, -1 is stored.
                            MyApp.getTrackingManager().setCurrentMode(selectedModeId)
                        }
                        // When the id is not in the map, nothing is marked selected.
                        modesMap[selectedModeId]?.let {
                            selectedMode = it
                            selectedMode.selected = true
                        }

                        modesAdapter.removeItems()
                        // Negating hardLevel sorts descending, so levels 1, 3, 2 are shown as 3,
                        // 2, 1.
                        modesAdapter.addItems(modesMap.values.toList().sortedBy { -it.mode.hardLevel })
                    }
                }
    }

    private fun getModesForUserFromServerModes() {
        for (mode in SugarRecord.findAll(JMonitoringMode::class.java)) {
            // A repeated id overwrites the earlier entry.
            modesMap.put(mode.id, TrackingMode(mode))
        }

        // Takes the first mode flagged isDefault in map order.
        defaultTrackingModeId = modesMap.values.asSequence().firstOrNull { it.mode.isDefault }?.mode?.id ?: -1L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tracking_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = this.view!!.findViewById(R.id.recycler) as EmptyRecyclerView
        recyclerView.adapter = modesAdapter

        // An empty map means the load has not finished yet. A retained map shows content at once.
        if (modesMap.isEmpty()) {
            showProgress()
        } else {
            showContent()
        }
    }

    override fun onModeClick(mode: TrackingMode) {
        selectedMode = mode
        saveSettings()
    }

    private fun saveSettings() {
        // Tapping the mode that is already current skips all tracker work and only finishes the
        // activity.
        if (selectedMode.mode.id != MyApp.getTrackingManager().getCurrentMode()) {
            showProgress()
            // The tracker updates run off the main thread, and the activity finishes without
            // waiting for them.
            Thread(Runnable {
                val senderId = MyApp.getAccount().id.toString()
                selectedMode.mode.setMonitoringMode(senderId)
                TrackerManager.saveLogForSender("Выбран режим: " + selectedMode.mode.id + " title: " + selectedMode.mode.title)

                MyApp.getTrackingManager().setCurrentMode(selectedMode.mode.id)

                // Each local place becomes a TrackerPlace with UseFeature.UNKNOWN and the
                // account's sender id.
                val places = ArrayList<TrackerPlace>();
                (JPlace.listAll(JPlace::class.java)).forEach { place ->
                    places.add(TrackerPlace(place.id.toString(), place.geom.lat,
                            place.geom.lng, place.radius, UseFeature.UNKNOWN, senderId))
                }
                TrackerManager.setPlaces(places, senderId)

                // Notification comes last, after the mode and places are set.
                TrackerManager.setSenderIdAndNotify(MyApp.getTrackingManager().currentSenderId)
            }).start()

        }
        activity?.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing of the subscription here stops the callback from running after the fragment is gone.
        subscription.unsubscribe()
    }

    companion object {
        fun getInstance(): TrackingSettingsFragment {
            return TrackingSettingsFragment()
        }
    }
}
