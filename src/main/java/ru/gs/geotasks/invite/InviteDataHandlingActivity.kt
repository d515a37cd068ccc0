/*
 * Resolves an invitation link and shows one of five screens in a ViewAnimator: enter/accept,
 * conflict, progress, error, or the inviter's own-link view. The invite id comes from the
 * launching intent extra or from the Branch session metadata, and the invite is loaded over Rest2
 * with RxJava. The loaded invite is kept in MyApp, so later calls to setUpViewIfInviteDataExist
 * rebuild the screen from it without another request. Accepting the invite, or sending a request
 * from the conflict screen, clears that stored invite and moves on to StartActivity.
 */
package ru.gs.geotasks.invite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.ViewAnimator

import com.afollestad.materialdialogs.MaterialDialog

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.LinkProperties

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.StartActivity
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.rest.receive.invites.InviteStatus
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.InviteRequestStatusChange
import ru.gs.geotasks.rest.send.RequestCreateEditData
import ru.gs.geotasks.user.PhoneEditActivity
import ru.gs.geotasks.utils.FabricManager
import ru.gs.geotasks.utils.exceptions.Exc
import ru.gs.geotasks.welcome.TourActivity

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class InviteDataHandlingActivity : AppCompatActivity() {

    /**
     * Request code for the PhoneEditActivity launch; onActivityResult matches it to rerun
     * setUpView after a successful phone edit.
     */
    val EDIT_PROFILE_FOR_INVITE_RESOLVE_REQUEST_CODE = 10

    /**
     * These positions are child indices of the ViewAnimator and must match the order of its
     * children in the layout (0 enter, 1 conflict, 2 progress, 3 error, 4 own link).
     */
    val CONFLICT_VIEW_POSITION = 1
    val PROGRESS_VIEW_POSITION = 2
    val ERROR_VIEW_POSITION = 3
    val CLICK_ON_MY_LINK_VIEW_POSITION = 4
    val ENTER_VIEW_POSITION = 0

    /**
     * Holds only the most recent of the three network subscriptions, because each start overwrites
     * it; onDestroy unsubscribes whichever one is stored there.
     */
    var subscription: Subscription? = null

    lateinit var viewAnimator: ViewAnimator

    var observableForInviteData: Observable<InviteData>? = null
    var observableForInviteConfirm: Observable<InviteData>? = null
    var observableForRequestWithCurAcc: Observable<RequestData>? = null

    /**
     * Stays null when no id is known yet, which makes setUpView fall through to the Branch session
     * lookup.
     */
    var inviteId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_data_handling)

        (supportActionBar)?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        title = getString(R.string.invitation)


        viewAnimator = findViewById(R.id.activity_deep_link_view_animator) as ViewAnimator
        // -1 marks a missing extra, so an intent from getIntent(context, 5) sets inviteId to 5,
        // while a plain deep-link intent leaves it null.
        if (intent.getLongExtra(KEY_INVITE_ID, -1L) != -1L) inviteId = intent.getLongExtra(KEY_INVITE_ID, -1L)
        showProgress()
    }

    override fun onStart() {
        super.onStart()
        /**
        if intent match openapp scheme then redirect to start activity (for handling universal links)
         */
        val uriStr = intent.dataString
        // Runs on every onStart, not only on creation, so the screen is rebuilt each time the
        // activity becomes visible again.
        if (uriStr != null && uriStr.contains("openapp")) {
            val intent = StartActivity.getIntent(this)
            startActivity(intent)
        } else {
            setUpView()
        }
    }

    private fun setUpView() {
        // Checked in order: an invite already held in MyApp wins, then a missing id triggers
        // Branch, and only otherwise the id is fetched directly.
        if (MyApp.getInviteData() != null) {
            setUpViewIfInviteDataExist()
        } else if (inviteId == null) {
            Branch.getInstance(applicationContext).initSession(object : Branch.BranchUniversalReferralInitListener {
                override fun onInitFinished(branchUniversalObject: BranchUniversalObject?, linkProperties: LinkProperties?, error: BranchError?) {
                    try {
                        // A Branch error, or a session with no "invite_id" in its metadata, counts
                        // as an empty link and sends the user to StartActivity.
                        if (error != null) {
                            FabricManager.sendMetric("click on empty link")
                            val intent = StartActivity.getIntent(this@InviteDataHandlingActivity)
                            startActivity(intent)
                        } else if (branchUniversalObject != null && branchUniversalObject.metadata.get("invite_id") != null) {
                            // The metadata value is read as a String and parsed; a non-numeric
                            // value throws NumberFormatException, which the catch below turns into
                            // the error view.
                            inviteId = (branchUniversalObject.metadata.get("invite_id") as String?)!!.toLong()
                            getInviteText(inviteId!!)
                        } else {
                            FabricManager.sendMetric("click on empty link")
                            val intent = StartActivity.getIntent(this@InviteDataHandlingActivity)
                            startActivity(intent)
                        }
                    } catch (e: Exception) {
                        setUpErrorInterface()
                        // Closing the error dialog sends a user with no account to the tour with
                        // the task cleared, and a signed-in user to StartActivity.
                        Exc.showErrorDialog(this@InviteDataHandlingActivity, e, MaterialDialog.SingleButtonCallback { dialog, which ->
                            if (MyApp.getAccount() == null) {
                                val intent = Intent(this@InviteDataHandlingActivity, TourActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                            } else {
                                val intent = StartActivity.getIntent(this@InviteDataHandlingActivity)
                                startActivity(intent)
                            }
                        })
                    }
                }
            })
            // Set right after initSession is called, before its callback has run.
            MyApp.getInstance().branchWasInitialized = true
        } else {
            getInviteText(inviteId!!)
        }
    }

    internal fun setUpViewIfInviteDataExist() {
        // Screen choice: the inviter opening their own link sees the share screen; otherwise a
        // conflict reported by MyApp shows the conflict screen, and anything else shows the
        // enter/accept screen.
        if (necessaryToShowClickOnMyLinkInterface()) {
            FabricManager.sendMetric("setUpViewIfInviteDataExist", "condition", "ClickOnMyLink")
            setUpClickOnMyLinkInterface()
        } else {
            if (MyApp.inviteConflictExists()) {
                FabricManager.sendMetric("setUpViewIfInviteDataExist", "condition", "inviteConflictExists")
                setUpConflictView()
                showConflictView()
            } else {
                FabricManager.sendMetric("setUpViewIfInviteDataExist", "condition", "no conflicts")
                setUpEnterInterface()
                showEnterView()
            }
        }
    }

    /**
     * True only when the signed-in account is the inviter and is already a member of the invited
     * circle. Example: account id 7, inviter id 7, and a circle entry with circleId 3 matching
     * invite circle id 3 gives true.
     */
    private fun necessaryToShowClickOnMyLinkInterface() : Boolean {
        if (MyApp.getAccount() != null && MyApp.getInviteData().inviter!!.id == MyApp.getAccount()!!.id) {
            return MyApp.getAccount()!!.circles.any { it.circleId == MyApp.getInviteData().circle!!.id }
        } else {
            return false
        }
    }

    /**
     * Drops the stored invite and id so the new intent is resolved from scratch; setIntent makes
     * the next onStart read the new data string.
     */
    override fun onNewIntent(intent: Intent) {
        MyApp.clearInviteData()
        inviteId = null
        showProgress()
        setIntent(intent)
    }

    /**
     * The request runs on a new thread and its result is delivered on the main thread, where
     * subscriberForInviteData updates the views.
     */
    fun getInviteText(inviteId: Long) {
        observableForInviteData = Rest2.apiService.getInviteById(inviteId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
        subscription = observableForInviteData!!.subscribe(subscriberForInviteData)
    }

    /**
     * Sends ACCEPTED for the invite; the progress view stays shown until
     * subscriberForInviteConfirm answers.
     */
    fun confirmInvite(inviteId: Long) {
        showProgress()
        val status = InviteStatus.ACCEPTED
        observableForInviteConfirm = Rest2.apiService.changeInviteStatusAsObs(inviteId, InviteRequestStatusChange(status))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
        subscription = observableForInviteConfirm!!.subscribe(subscriberForInviteConfirm)
    }

    /**
     * A getter, so every access builds a new Subscriber and each subscribe call gets its own
     * instance.
     */
    val subscriberForInviteData : Subscriber<InviteData> get() { return object : Subscriber<InviteData>() {
        override fun onCompleted() {

        }

        override fun onError(e: Throwable?) {
            setUpErrorInterface()
            FabricManager.sendMetric("InviteData loading", "success", false.toString())
            Exc.showErrorDialog(this@InviteDataHandlingActivity, e, MaterialDialog.SingleButtonCallback { dialog, which ->
                val intent = StartActivity.getIntent(this@InviteDataHandlingActivity)
                startActivity(intent)
            })
        }

        override fun onNext(t: InviteData) {
            FabricManager.sendMetric("InviteData loading", "success", true.toString())
            // The invite is stored before the view is built, because setUpViewIfInviteDataExist
            // and the setUp methods all read it back from MyApp.
            MyApp.setInviteData(t)
            setUpViewIfInviteDataExist()
        }
    } }

    val subscriberForInviteConfirm : Subscriber<InviteData> get() { return object : Subscriber<InviteData>() {
        override fun onCompleted() {

        }

        override fun onError(e: Throwable?) {
            // The invite is still stored after a failed confirm, so the previous screen is rebuilt
            // from it before the error dialog appears.
            setUpViewIfInviteDataExist()
            FabricManager.sendMetric("InviteConfirm", "success", false.toString())
            Exc.showErrorDialog(this@InviteDataHandlingActivity, e)
        }

        override fun onNext(t: InviteData?) {
            MyApp.clearInviteData()
            FabricManager.sendMetric("InviteConfirm", "success", true.toString())
            // On success the stored invite is cleared and StartActivity is opened through its
            // catalog-update intent.
            val intent = StartActivity.getIntentForCatalogsUpdate(this@InviteDataHandlingActivity)
            startActivity(intent)
        }
    } }

    fun setUpEnterInterface() {
        (findViewById(R.id.invite_message) as TextView).text = MyApp.getInviteData().msgForApp

        val enter = findViewById(R.id.enter) as Button
        // The same button means "enter" for a user without an account and "accept" for a signed-in
        // one; onEnterBtnClick branches the same way.
        enter.text = if (MyApp.getAccount() == null) getString(R.string.enter) else getString(R.string.accept)
        enter.setOnClickListener { onEnterBtnClick() }
    }

    private fun setUpConflictView() {
        (findViewById(R.id.conflict_deep_link_text) as TextView).text = MyApp.getInviteData().msgForApp
        (findViewById(R.id.can_change_data_desc_text_view) as TextView).text = String.format(getString(R.string.change_current_phone), MyApp.getInviteData().phone)
        (findViewById(R.id.edit_profile) as Button).text = getString(R.string.change_phone)

        (findViewById(R.id.logout_and_login_with_another_data_tv) as TextView).text = String.format(getString(R.string.logout_and_login_with_another_phone), MyApp.getInviteData().phone)

        // Picks the description text: with a blank account phone only the invite phone is shown,
        // otherwise both the invite phone and the account phone.
        if (MyApp.getAccount().phone.isNullOrBlank()) {
            (findViewById(R.id.invite_conflict_description) as TextView).text = String.format(getString(R.string.invite_conflict_desc_phone_null), MyApp.getInviteData().phone)
        } else {
            (findViewById(R.id.invite_conflict_description) as TextView).text = String.format(getString(R.string.invite_conflict_desc_phone_non_null), MyApp.getInviteData().phone, MyApp.getAccount().phone)
        }

        val editProfileBtn = findViewById(R.id.edit_profile) as Button
        editProfileBtn.setOnClickListener { editProfile() }

        val requestWitCurBtn = findViewById(R.id.request_to_user) as Button
        requestWitCurBtn.setOnClickListener { requestToUserWithCurrentAccount() }
    }

    /**
     * The result comes back in onActivityResult, which rebuilds the view only on RESULT_OK.
     */
    fun editProfile() {
        val intent = Intent(this, PhoneEditActivity::class.java)
        startActivityForResult(intent, EDIT_PROFILE_FOR_INVITE_RESOLVE_REQUEST_CODE)
    }

    fun requestToUserWithCurrentAccount() {
        showProgress()
        // The request carries null as its first value and the inviter's id (null if there is no
        // inviter) as its second.
        val requestCreateEditData = RequestCreateEditData(null, MyApp.getInviteData().inviter?.id)
        observableForRequestWithCurAcc = Rest2.apiService.createRequest(requestCreateEditData)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
        subscription = observableForRequestWithCurAcc!!.subscribe(subscriberForRequest)
    }

    val subscriberForRequest : Subscriber<RequestData> get() { return object: Subscriber<RequestData>() {
        override fun onCompleted() {

        }

        override fun onError(e: Throwable?) {
            FabricManager.sendMetric("RequestForInvite in conflict window", "success", false.toString())
            // On failure the conflict or enter screen is rebuilt from the still-stored invite
            // before the error dialog appears.
            setUpViewIfInviteDataExist()
            Exc.showErrorDialog(this@InviteDataHandlingActivity, e)
        }

        override fun onNext(t: RequestData?) {
            FabricManager.sendMetric("RequestForInvite in conflict window", "success", true.toString())
            // On success the invite is cleared so later setUpView calls do not show it again.
            MyApp.clearInviteData()
            val intent = StartActivity.getIntent(this@InviteDataHandlingActivity)
            startActivity(intent)
        }
    } }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation drops the invite and goes to StartActivity, returning true; other menu
        // items return false, so they are not treated as handled here.
        when (item.itemId) {
            android.R.id.home -> {
                MyApp.clearInviteData()
                val intent = StartActivity.getIntent(this)
                startActivity(intent)
            }
            else -> return false
        }
        return true
    }

    override fun onBackPressed() {
        // Clears the stored invite before leaving so it is not shown again when this activity
        // reopens.
        MyApp.clearInviteData()
        super.onBackPressed()
    }

    fun onEnterBtnClick() {
        // Without an account the user is sent to the tour's invite entry and the invite stays
        // stored; with one the invite is confirmed at once.
        if (MyApp.getAccount() == null) {
            val intent: Intent = TourActivity.getIntentForInvite(this)
            startActivity(intent)
        } else {
            confirmInvite(MyApp.getInviteData().id!!)
        }
    }

    fun setUpErrorInterface() {
        showErrorView()
    }

    fun setUpClickOnMyLinkInterface() {
        val clickOnMyLinkBtn = findViewById(R.id.click_on_my_link_btn) as Button
        clickOnMyLinkBtn.text = getString(R.string.send)
        // Shares the invite's msgForSend as plain text through a system chooser.
        clickOnMyLinkBtn.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, MyApp.getInviteData().msgForSend)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_via)))
        }
        // Public links get a title with only the circle name; private ones also name the invitee,
        // using invitedName or falling back to the invite phone.
        if (MyApp.getInviteData().isPublic) {
            (findViewById(R.id.click_on_my_link_desc_title) as TextView).text = getString(R.string.click_on_my_public_link_desc_title, MyApp.getInviteData().circle!!.displayedName)
            (findViewById(R.id.click_on_my_link_desc_body) as TextView).text = getString(R.string.click_on_my_link_desc_common)
        } else {
            var invitedName: String? = if (MyApp.getInviteData().invitedName != null) MyApp.getInviteData().invitedName else MyApp.getInviteData().phone
            (findViewById(R.id.click_on_my_link_desc_title) as TextView).text = getString(R.string.click_on_my_private_link_desc_title, invitedName, MyApp.getInviteData().circle!!.displayedName)
            (findViewById(R.id.click_on_my_link_desc_body) as TextView).text = getString(R.string.click_on_my_link_desc_common)
        }
        showClickOnMyLinkView()
    }

    fun showEnterView() {
        viewAnimator.displayedChild = ENTER_VIEW_POSITION
    }

    fun showConflictView() {
        viewAnimator.displayedChild = CONFLICT_VIEW_POSITION
    }

    fun showProgress() {
        viewAnimator.displayedChild = PROGRESS_VIEW_POSITION
    }

    fun showErrorView() {
        viewAnimator.displayedChild = ERROR_VIEW_POSITION
    }

    fun showClickOnMyLinkView() {
        viewAnimator.displayedChild = CLICK_ON_MY_LINK_VIEW_POSITION
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or result is ignored, so a cancelled phone edit leaves the
        // conflict screen as it was.
        if (requestCode == EDIT_PROFILE_FOR_INVITE_RESOLVE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The invite is still stored, so this goes to setUpViewIfInviteDataExist and checks
            // the conflict again against the edited phone.
            setUpView()
        }
    }

    companion object {
        val KEY_INVITE_ID = "KEY_INVITE_ID"

        /**
         * Puts the id under KEY_INVITE_ID, which onCreate reads back; this lets a caller skip the
         * Branch lookup.
         */
        fun getIntent(context: Context, inviteId: Long): Intent {
            val intent = Intent(context, InviteDataHandlingActivity::class.java)
            intent.putExtra(KEY_INVITE_ID, inviteId)
            return intent
        }
    }
}
