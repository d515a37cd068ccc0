package ru.gs.geotasks

import android.support.v4.content.ContextCompat

// Returns the grant status of a single permission for the application context.
internal object PermissionStatusChecker : Function1<String, Int> {
    override operator fun invoke(permission: String): Int {
        // Checks against the application context, so the result does not depend on an activity.
        return ContextCompat.checkSelfPermission(MyApp.context, permission)
    }
}
