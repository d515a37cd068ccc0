/*
 * Shows a static screen by inflating the tracking settings reference layout, with no state or
 * logic of its own.
 */
package ru.gs.geotasks.tracker.settings.developer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import ru.gs.geotasks.R

class DeveloperTrackingSettingsReferenceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking_settings_reference)
    }
}
