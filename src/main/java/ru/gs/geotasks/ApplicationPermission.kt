package ru.gs.geotasks

import android.content.pm.PackageManager

/**
 * The runtime permission groups the app asks for. A group is allowed only when every permission
 * in it is granted; the explanation is shown before asking again after a refusal. Whether a group
 * has been asked before is kept in the default preferences.
 */
enum class ApplicationPermission(val permissions: Array<String>, private val explanationRes: Int) {
    // Network and GPS positions for the maps and "my location".
    LocationPermission(
        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
        R.string.permission_explanation_location),
    // The same permissions, asked for the background monitoring, which needs GPS.
    MonitoringPermission(
        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
        R.string.permission_explanation_monitoring),
    ReadExternalStoragePermission(
        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
        R.string.permission_explanation_read_external_storage);

    val explanation: String
        get() = MyApp.context.getString(explanationRes)

    var isPermissionHasBeenAskedBefore: Boolean
        get() = MyApp.getInstance().defaultPreferences.getBoolean(name + "_HAS_BEEN_ASKED_BEFORE", false)
        set(value) = MyApp.getInstance().defaultPreferences.edit().putBoolean(name + "_HAS_BEEN_ASKED_BEFORE", value).apply()

    fun isAllowed(): Boolean = permissions.all { PermissionStatusChecker(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True when the result grants every permission of this group; permissions of the group left
     * out of the result count as refused.
     */
    fun checkRequestResult(permissions: Array<String>, grantResults: IntArray): Boolean =
        this.permissions.all { p ->
            val index = permissions.indexOf(p)
            index != -1 && index < grantResults.size && grantResults[index] == PackageManager.PERMISSION_GRANTED
        }
}
