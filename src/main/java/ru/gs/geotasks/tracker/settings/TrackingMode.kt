/*
 * Wraps a monitoring mode as a list item with a mutable selection flag that starts false.
 */
package ru.gs.geotasks.tracker.settings

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.geotasks.tables.JMonitoringMode

/**
 * A monitoring mode as a row of the tracking settings list; selected marks the mode in force.
 */
class TrackingMode(val mode: JMonitoringMode) : DisplayableItem {
    var selected = false
}
