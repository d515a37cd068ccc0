/*
 * Edits one member of the current circle, found by the id in the launch intent. onCreate loads the
 * stored member to fill the alias field and to note the member's admin flag in the current circle;
 * saveAlias may patch the role, then sends the alias and writes the answer into the stored member
 * before closing.
 */
package ru.gs.geotasks.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.AliasDataForSend
import ru.gs.geotasks.rest.send.UserDataForSend
import ru.gs.geotasks.tables.JUser
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment
import ru.gs.geotasks.utils.exceptions.Exc

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Edits the alias under which a circle member is shown and, for an admin of the current circle, the
 * member's role there (admin or not). On success the stored member is updated and the screen closes
 * with RESULT_OK.
 */
class UserEditActivity : DeepNavigationActivity() {

    private var subscription: Subscription? = null
    private lateinit var aliasEditText: EditText
    private lateinit var adminCheckBox: CheckBox
    /**
     * Holds the admin flag as loaded; saving compares the checkbox with it to decide whether a
     * role request is needed.
     */
    private var wasAdmin = false
    /**
     * Is 0 when the intent carries no id.
     */
    private var userId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_edit_activity)
        setUpDrawer(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        userId = intent.getLongExtra(KEY_USER_ID, 0)

        aliasEditText = findViewById<EditText>(R.id.user_edit_alias)
        val user = JUser.getUserById(userId)
        if (user != null) {
            setTitle(user.name)
            aliasEditText.setText(user.alias ?: user.name)
            // Is false when the member has no circles or none matches the current circle.
            wasAdmin = user.circles?.firstOrNull { it.circleId == MyApp.getCurrentCircleId() }?.isAdmin ?: false
        }
        // Only an admin of the current circle changes roles in it.
        adminCheckBox = findViewById<CheckBox>(R.id.user_edit_admin)
        adminCheckBox.isChecked = wasAdmin
        // For a non-admin the box stays hidden and keeps wasAdmin, so saving never sends a role
        // change.
        adminCheckBox.visibility = if (MyApp.getCurrentCircle()?.isAdmin == true) View.VISIBLE else View.GONE
        findViewById<View>(R.id.user_edit_save).setOnClickListener { saveAlias() }
    }

    private fun saveAlias() {
        if (!MyApp.getInstance().isNetworkStateOnline) {
            Toast.makeText(this, getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show()
            return
        }
        ProgressDialogFragment.showProgressDialog(supportFragmentManager, getString(R.string.data_sync))
        val alias = AliasDataForSend(aliasEditText.text.toString().trim())
        // The role is sent first, and only when it changed; the alias answer is the member's final state.
        val role: Observable<JUser> = if (adminCheckBox.isChecked == wasAdmin) Observable.just<JUser>(null)
                else Rest2.apiService.patchUser(MyApp.getCurrentCircleId(), userId,
                        UserDataForSend().apply { setAdmin(adminCheckBox.isChecked) })
        // The role answer is ignored; if the role request fails, the alias is never sent and the
        // error handler runs.
        subscription = role.flatMap { Rest2.apiService.changeUserAlias(userId, alias) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    ProgressDialogFragment.closeProgressDialogSuccessfully(supportFragmentManager)
                    // The stored member takes the new name, so lists show it at once.
                    val storedUser = JUser.getUserById(userId)
                    // A member missing locally is skipped, yet the screen still closes with
                    // RESULT_OK.
                    if (storedUser != null) {
                        storedUser.alias = user.alias
                        storedUser.displayedName = user.displayedName
                        // The role comes from the checkbox, not the answer; without a matching
                        // circle entry it is left as is.
                        storedUser.circles?.firstOrNull { it.circleId == MyApp.getCurrentCircleId() }?.admin = adminCheckBox.isChecked
                        storedUser.save()
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }, { e ->
                    ProgressDialogFragment.closeProgressDialogSuccessfully(supportFragmentManager)
                    // The screen stays open, so the user can retry after the error dialog.
                    Exc.showErrorDialog(this@UserEditActivity, e)
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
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
        private const val KEY_USER_ID = "KEY_USER_ID"

        /**
         * The id put here is what onCreate reads back under KEY_USER_ID.
         */
        fun getIntent(context: Context, userId: Long): Intent {
            return Intent(context, UserEditActivity::class.java).apply { putExtra(KEY_USER_ID, userId) }
        }
    }
}
