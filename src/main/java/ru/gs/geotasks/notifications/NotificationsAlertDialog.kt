/*
 * Shows a two-button warning about many notifications: the positive button opens
 * NotificationsActivity and then closes the dialog, and the negative button only closes it.
 */
package ru.gs.geotasks.notifications

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import ru.gs.geotasks.R

fun createNotificationsAlertDialog(context: Context) {

    AlertDialog.Builder(context, R.style.AlertDialogStyle)
            .setMessage(context.getString(R.string.attention_many_notifications))
            .setPositiveButton(context.getString(R.string.view_all)){ dialogInterface: DialogInterface, i: Int ->
                context.startActivity(NotificationsActivity.newIntent(context))
                dialogInterface.dismiss()}
            .setNegativeButton(context.getString(R.string.cancel)){ dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()}
            .create().show()
}
