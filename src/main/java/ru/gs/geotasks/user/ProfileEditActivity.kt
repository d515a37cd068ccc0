/*
 * Lets the signed-in user change their own profile through the REST service and copies each server
 * answer into the stored account. Every action checks the network, shows one progress dialog and
 * runs its request on a new thread, handling the answer on the main thread. Saving may chain two
 * requests, unbinding the e-mail and then patching the name; the subscription field holds the
 * latest request so onDestroy cancels it.
 */
package ru.gs.geotasks.user

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.UserDataForSend
import ru.gs.geotasks.tables.JUser
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment
import ru.gs.geotasks.utils.exceptions.Exc
import ru.gs.geotasks.welcome.TourActivity

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Edits the own profile: the name and the e-mail (an emptied e-mail is unbound), removes the photo
 * or deletes the account. A saved change closes the screen with RESULT_OK; a deleted account leaves
 * the app for the tour screen.
 */
class ProfileEditActivity : DeepNavigationActivity() {

    private var subscription: Subscription? = null
    private lateinit var nameEditText: EditText
    private lateinit var emailEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_edit_activity)
        setUpDrawer(false)
        setTitle(R.string.profile_edit_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        nameEditText = findViewById<EditText>(R.id.profile_edit_name)
        emailEditText = findViewById<EditText>(R.id.profile_edit_email)
        val account = MyApp.getAccount()
        if (account != null) {
            // The internal name wins, and the public name fills in only when it is null; without
            // an account both fields stay empty.
            nameEditText.setText(account.internalName ?: account.name)
            emailEditText.setText(account.email)
        }
        findViewById<View>(R.id.profile_edit_save).setOnClickListener { saveProfile() }
        findViewById<View>(R.id.profile_edit_delete_photo).setOnClickListener { deletePhoto() }
        findViewById<View>(R.id.profile_edit_delete_account).setOnClickListener { confirmAccountDeletion() }
    }

    /**
     * Returns false after a toast when offline, so each action stops before any progress dialog or
     * request.
     */
    private fun isOnline(): Boolean {
        if (!MyApp.getInstance().isNetworkStateOnline) {
            Toast.makeText(this, getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun showProgress() {
        ProgressDialogFragment.showProgressDialog(supportFragmentManager, getString(R.string.data_sync))
    }

    /**
     * Serves as the shared error handler of every request; the progress dialog is closed first so
     * it doesn't stay over the error dialog.
     */
    private fun showError(e: Throwable) {
        ProgressDialogFragment.closeProgressDialogSuccessfully(supportFragmentManager)
        Exc.showErrorDialog(this@ProfileEditActivity, e)
    }

    /**
     * The account must still exist here, as the !! throws otherwise; the server's copy of the user
     * is what gets stored.
     */
    private fun onUserSaved(user: JUser) {
        ProgressDialogFragment.closeProgressDialogSuccessfully(supportFragmentManager)
        MyApp.getAccount()!!.updateDataFromJUser(user)
        MyApp.getAccount()!!.save()
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun saveProfile() {
        if (!isOnline()) return
        val account = MyApp.getAccount() ?: return
        val email = emailEditText.text.toString().trim()
        showProgress()
        // Example: a stored e-mail and an emptied field take this unbind branch; no stored e-mail
        // and an empty field patch the name only; any non-empty field patches name and e-mail. A
        // field of spaces counts as empty after trim.
        if (email.isEmpty() && !account.email.isNullOrEmpty()) {
            // An emptied e-mail is unbound; the server answers with a new token.
            subscription = Rest2.apiService.deleteUserEmail(account.id)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ tokenData ->
                        account.email = null
                        // The new token is stored together with the cleared e-mail before the name
                        // patch starts.
                        account.setToken(tokenData.token, tokenData.ttl, tokenData.refreshToken)
                        account.save()
                        // The name is read from the field when the unbind answer arrives, and this
                        // patch carries no e-mail.
                        patchProfile(UserDataForSend().apply { setName(nameEditText.text.toString().trim()) })
                    }, { e -> showError(e) })
        } else {
            patchProfile(UserDataForSend().apply {
                setName(nameEditText.text.toString().trim())
                // The e-mail is sent only when non-empty, so an empty field with no stored e-mail
                // sends no e-mail at all.
                if (email.isNotEmpty()) setEmail(email)
            })
        }
    }

    /**
     * Reads the account id at call time, so the account must still exist; every outcome ends in
     * onUserSaved or showError.
     */
    private fun patchProfile(data: UserDataForSend) {
        subscription = Rest2.apiService.patchUserAsObs(MyApp.getAccount()!!.id, data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user -> onUserSaved(user) }, { e -> showError(e) })
    }

    /**
     * On success the screen stays open with RESULT_OK already set, so the caller hears of the
     * change whenever the user leaves.
     */
    private fun deletePhoto() {
        if (!isOnline()) return
        val account = MyApp.getAccount() ?: return
        showProgress()
        subscription = Rest2.apiService.deleteUserPhoto(account.id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressDialogFragment.closeProgressDialogSuccessfully(supportFragmentManager)
                    account.setPhoto(null)
                    account.save()
                    setResult(Activity.RESULT_OK)
                    Toast.makeText(this, getString(R.string.profile_edit_photo_deleted), Toast.LENGTH_SHORT).show()
                }, { e -> showError(e) })
    }

    /**
     * Only the positive button leads on, and the network check runs after the user has confirmed.
     */
    private fun confirmAccountDeletion() {
        AlertDialog.Builder(this)
                .setMessage(R.string.profile_edit_delete_account_question)
                .setPositiveButton(R.string.delete_action) { _, _ -> deleteAccount() }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun deleteAccount() {
        if (!isOnline()) return
        val account = MyApp.getAccount() ?: return
        showProgress()
        subscription = Rest2.apiService.deleteAccount(account.id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressDialogFragment.closeProgressDialogSuccessfully(supportFragmentManager)
                    // With the account gone, everything stored for it is wiped, as on logout.
                    MyApp.clearAppState(this)
                    // NEW_TASK with CLEAR_TASK empties the task first, so back can't lead to
                    // screens of the deleted account.
                    startActivity(Intent(this, TourActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }, { e -> showError(e) })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            MyApp.hideKeyboard(this)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        subscription?.unsubscribe()
    }

    companion object {
        /**
         * No extras are needed, as the screen always edits the account from MyApp.
         */
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, ProfileEditActivity::class.java)
        }
    }
}
