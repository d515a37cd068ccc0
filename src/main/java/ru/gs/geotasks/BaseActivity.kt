/*
 * Runs a callback once an ApplicationPermission is granted, asking the system for it first if
 * needed. invokeWithPermissions either calls the callback at once, or stores it in
 * permissionCallbackObject and requests the permissions, sometimes after an explanation dialog.
 * onRequestPermissionsResult later reads that stored object and fires it on success. On a denial
 * that can no longer be explained, it offers a dialog that opens the app's system settings. Only
 * one pending callback is held, so a second request made before the result arrives replaces the
 * first.
 */
package ru.gs.geotasks

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Holds the callback between the request and onRequestPermissionsResult; it is cleared after
     * success and once the settings dialog has been shown.
     */
    private var permissionCallbackObject: BaseActivity.PermissionCallbackObject? = null

    interface PermissionCallbackObject {

        fun getNeedingPermission() : ApplicationPermission
        fun permissionSuccessCallback()
    }

    /**
     * Proceeds only if the permission is already granted, or has never been asked while the system
     * reports no rationale; otherwise it does nothing. The permission is marked as asked before
     * delegating.
     */
    @JvmOverloads
    fun invokeWithPermissionsFirstTime(callbackObject: PermissionCallbackObject, needRationale: Boolean = false) {
        if (callbackObject.getNeedingPermission().isAllowed() || isFirstTimeRequest(callbackObject.getNeedingPermission())) {
            callbackObject.getNeedingPermission().isPermissionHasBeenAskedBefore = true
            invokeWithPermissions(callbackObject, rationaleType = if (needRationale) RationaleType.AlwaysRationale else RationaleType.Standard)
        }
    }

    /**
     * Standard shows the explanation dialog only when the system says a rationale is due, and
     * AlwaysRationale always shows it. NoRationale never shows it, but tags the request with code
     * 2 when a rationale would be due, so a later denial skips the settings dialog.
     */
    @JvmOverloads
    fun invokeWithPermissions(callbackObject: BaseActivity.PermissionCallbackObject
                                       , rationaleType: BaseActivity.RationaleType = RationaleType.Standard) {
        if (callbackObject.getNeedingPermission().isAllowed()) {
            callbackObject.permissionSuccessCallback()
        } else {
            permissionCallbackObject = callbackObject
            when (rationaleType) {
                RationaleType.Standard -> {
                    if (shouldShowRequestPermissionRationale(
                            callbackObject.getNeedingPermission().permissions
                        )) {
                        requestPermissionWithRationale(callbackObject.getNeedingPermission())
                    } else {
                        requestPerms(
                            callbackObject.getNeedingPermission().permissions,
                            PERMISSION_REQUEST_CODE
                        )
                    }
                }

                RationaleType.AlwaysRationale -> {
                    requestPermissionWithRationale(callbackObject.getNeedingPermission())
                }

                RationaleType.NoRationale -> {
                    if (shouldShowRequestPermissionRationale(
                            callbackObject.getNeedingPermission().permissions
                        )) {
                        requestPerms(
                            callbackObject.getNeedingPermission().permissions,
                            PERMISSION_WITH_RATIONALE_REQUEST_CODE
                        )
                    } else {
                        requestPerms(
                            callbackObject.getNeedingPermission().permissions,
                            PERMISSION_REQUEST_CODE
                        )
                    }
                }
            }
        }
    }

    /**
     * True as soon as any one permission should show a rationale; an empty array gives false.
     */
    private fun shouldShowRequestPermissionRationale(permissions: Array<String>): Boolean {
        var result = false
        for (permission in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                result = true
                break
            }
        }
        return result
    }

    /**
     * Below API 23 nothing is requested, so no result callback follows; at those levels
     * permissions are granted at install.
     */
    private fun requestPerms(neededPermissions: Array<String>, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(neededPermissions, requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Results for other request codes count as not granted, and so does a result with no
        // stored callback.
        val isGranted = if (requestCode == BaseActivity.PERMISSION_REQUEST_CODE || requestCode == BaseActivity.PERMISSION_WITH_RATIONALE_REQUEST_CODE) {
            permissionCallbackObject?.getNeedingPermission()?.checkRequestResult(permissions, grantResults) ?: false
        } else {
            false
        }

        if (isGranted) {
            permissionCallbackObject?.permissionSuccessCallback()
            permissionCallbackObject = null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the system no longer offers a rationale after a denial, the settings screen is
            // the only remaining path. Requests sent from the explanation dialog (code 2) are
            // excluded, so a second dialog does not follow the first.
            if (!shouldShowRequestPermissionRationale(permissions)) {
                if (requestCode != BaseActivity.PERMISSION_WITH_RATIONALE_REQUEST_CODE) {
                    showNoPermissionDialog(requestCode)
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Counts as first time only when no rationale is due and isPermissionHasBeenAskedBefore is
     * still false.
     */
    private fun isFirstTimeRequest(permission: ApplicationPermission): Boolean {
        return !shouldShowRequestPermissionRationale(permission.permissions) && !permission.isPermissionHasBeenAskedBefore
    }

    /**
     * The system request is sent only from the positive button, with code 2. Cancelling leaves
     * permissionCallbackObject set but never fires it.
     */
    private fun requestPermissionWithRationale(permission: ApplicationPermission) {
        AlertDialog.Builder(this, R.style.AlertDialogStyle)
            .setMessage(permission.explanation)
            .setPositiveButton(
                getString(R.string.permission_allow_btn_text)) { _, _ ->
                requestPerms(
                    permission.permissions,
                    PERMISSION_WITH_RATIONALE_REQUEST_CODE
                )
            }
            .setNegativeButton(
                getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * Does nothing when no callback is stored. The requestCode is passed on to
     * startActivityForResult, so the settings screen returns with that same code.
     */
    private fun showNoPermissionDialog(requestCode: Int) {
        permissionCallbackObject?.apply {
            AlertDialog.Builder(this@BaseActivity, R.style.AlertDialogStyle)
                .setMessage(
                    getNeedingPermission().explanation + "\n" + "\n" + getString(R.string.no_permission_message)
                )
                .setPositiveButton(
                    getString(R.string.settings_btn_text)) { _, _ ->
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)),
                        requestCode
                    )
                    Toast.makeText(MyApp.context,
                                   getString(R.string.settings_instruction_text),
                                   Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(
                getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
            // Cleared as soon as the dialog is shown rather than on a button press, so coming back
            // from settings fires no callback.
            permissionCallbackObject = null
        }
    }

    enum class RationaleType {
        Standard,
        AlwaysRationale,
        NoRationale
    }

    companion object {

        /**
         * Codes 1 and 2 let onRequestPermissionsResult tell a plain request from one made after an
         * explanation dialog.
         */
        val PERMISSION_REQUEST_CODE = 1

        val PERMISSION_WITH_RATIONALE_REQUEST_CODE = 2

    }
}
