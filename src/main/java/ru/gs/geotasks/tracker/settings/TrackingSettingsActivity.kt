/*
 * Opens the tracking settings screen with an up arrow and the settings fragment in its container.
 * The home button finishes the activity.
 */
package ru.gs.geotasks.tracker.settings

import android.os.Bundle
import android.view.MenuItem

import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity

/**
 * Hosts TrackingSettingsFragment, the list of monitoring modes to choose from.
 */
class TrackingSettingsActivity : DeepNavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deep_navigation_simple_layout)
        setUpDrawer(false)
        setTitle(R.string.tracking_settings_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The retained fragment is restored into the container after recreation, so it is added
        // only once.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            // commit runs asynchronously, so the fragment is attached after onCreate has returned.
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, TrackingSettingsFragment.getInstance())
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Finishing returns to whatever screen is below on the back stack rather than starting
            // a parent activity.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
