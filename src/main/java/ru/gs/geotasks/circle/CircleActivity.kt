/*
 * Shows the circle whose id the app holds as current, read from local storage, and closes at once
 * if no such circle is stored. Both save buttons feed send(), which runs the request on a new
 * thread and handles the reply on the main thread. On success, send stores the returned circle,
 * retitles the screen and broadcasts UPDATE_MENU. Leaving asks first, then calls leave(), which on
 * success may reset the current circle id and hands over to the start screen. Every request shows
 * the progress bar, and the single subscription field is cancelled in onDestroy.
 */
package ru.gs.geotasks.circle

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.StartActivity
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.nav.NavigationDrawerFragment
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.AliasDataForSend
import ru.gs.geotasks.rest.send.CircleNameDataForSend
import ru.gs.geotasks.tables.JCircle
import ru.gs.geotasks.utils.snack

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The current circle: its name, which only the owner may change, the user's own alias for it,
 * and leaving it. A changed circle is stored and the drawer is told to show it; after leaving,
 * the app reloads its catalogs from the start screen, which picks another circle.
 */
class CircleActivity : DeepNavigationActivity() {

    /**
     * Bound in onCreate right after setContentView and before any listener is set, so no click can
     * reach them unbound.
     */
    lateinit var nameEdit: EditText
    lateinit var nameSaveBtn: Button
    lateinit var aliasEdit: EditText
    lateinit var progress: ProgressBar

    /**
     * Only the latest request is kept; onDestroy unsubscribes it.
     */
    var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle)
        setUpDrawer(false)

        // The `!!` makes a layout without this id fail here, not later at first use.
        nameEdit = findViewById<EditText>(R.id.circle_internal_name_edit)!!
        nameSaveBtn = findViewById<Button>(R.id.circle_internal_name_save_btn)!!
        aliasEdit = findViewById<EditText>(R.id.circle_alias_edit)!!
        progress = findViewById<ProgressBar>(R.id.circle_progress)!!

        // After leaving, the current id may be -1, and then no circle is found; the return stops
        // the rest of onCreate from using a null circle.
        val circle = JCircle.getCircleById(MyApp.getCurrentCircleId())
        if (circle == null) {
            finish()
            return
        }
        // The title is set again from the server's circle after each successful save.
        title = circle.displayedName
        // Saved state restores what the user typed.
        if (savedInstanceState == null) {
            nameEdit.setText(circle.internalName)
            aliasEdit.setText(circle.alias)
        }
        // Only the owner gets an enabled name field and a visible save button, so a non-owner can
        // send only the alias request.
        val isOwner = circle.ownerId == MyApp.getAccount().id
        nameEdit.isEnabled = isOwner
        nameSaveBtn.visibility = if (isOwner) View.VISIBLE else View.GONE

        nameSaveBtn.setOnClickListener {
            // Surrounding spaces are trimmed, so "  Team " is sent as "Team".
            send(Rest2.apiService.changeMyCircleName(circle.id, CircleNameDataForSend(nameEdit.text.toString().trim())))
        }
        findViewById<Button>(R.id.circle_alias_save_btn)!!.setOnClickListener {
            send(Rest2.apiService.changeCircleAlias(circle.id, AliasDataForSend(aliasEdit.text.toString().trim())))
        }
        findViewById<Button>(R.id.circle_leave_btn)!!.setOnClickListener { askToLeave(circle) }
    }

    /**
     * Stores the circle the server returns and refreshes the drawer's circles.
     */
    private fun send(request: Observable<JCircle>) {
        showProgress(true)
        // Each new request overwrites this reference; an earlier request still in flight is not
        // cancelled and its callbacks still run.
        subscription = request
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changedCircle ->
                    showProgress(false)
                    // Stored before the broadcast, so a receiver of UPDATE_MENU that reads the
                    // stored circles sees the change.
                    changedCircle.save()
                    title = changedCircle.displayedName
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(NavigationDrawerFragment.UPDATE_MENU))
                    snack(getString(R.string.circle_changes_saved), R.id.circle_progress)
                }, { e ->
                    showProgress(false)
                    snack(e, R.id.circle_progress)
                })
    }

    private fun askToLeave(circle: JCircle) {
        // Only the positive button calls leave; cancel just dismisses, and no request is made.
        AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(getString(R.string.circle_leave_question, circle.displayedName))
                .setPositiveButton(getString(R.string.yes)) { _, _ -> leave(circle) }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
    }

    private fun leave(circle: JCircle) {
        showProgress(true)
        // Removes the signed-in account itself from the circle.
        subscription = Rest2.apiService.deleteFromCircle(circle.id, MyApp.getAccount().id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The start screen reloads the circles and chooses the current one again.
                    if (MyApp.getCurrentCircleId() == circle.id) MyApp.setCurrentCircleId(-1)
                    // Finishing removes this screen from the back stack, so Back cannot return to
                    // a circle the user has left. The progress bar is not hidden, because the
                    // screen closes.
                    startActivity(StartActivity.getIntentForCatalogsUpdate(this))
                    finish()
                }, { e ->
                    showProgress(false)
                    snack(e, R.id.circle_progress)
                })
    }

    private fun showProgress(show: Boolean) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift while a
        // request runs.
        progress.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun onDestroy() {
        // Unsubscribing stops callbacks that would touch this destroyed activity's views or start
        // the start screen.
        subscription?.unsubscribe()
        super.onDestroy()
    }
}
