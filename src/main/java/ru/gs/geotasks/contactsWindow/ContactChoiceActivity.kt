/*
 * Lets the user pick a contact and turns that choice into an invite or a request on the server,
 * then hands the result to InviteSendActivity. Callers build the launch intent with getIntent.
 * onCreate reads the invite type and the optional circle id, then hosts ContactChoiceFragment,
 * which reports the pick through onContactSelected. The pick goes by inviteType to createInvite or
 * createRequest. Each shows the progress child of the ViewSwitcher and sends through Rest2. Its
 * subscriber restores the content view, records a metric, and then either opens the send screen
 * and finishes with RESULT_OK or shows an error dialog.
 */
package ru.gs.geotasks.contactsWindow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.ViewSwitcher

import java.io.Serializable

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.invite.InviteSendActivity
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.rest.receive.invites.InviteType
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.InviteCreateEditData
import ru.gs.geotasks.rest.send.RequestCreateEditData
import ru.gs.geotasks.utils.FabricManager
import ru.gs.geotasks.utils.exceptions.Exc

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ContactChoiceActivity: DeepNavigationActivity(), ContactChoiceFragment.ContactListInterActor {

    companion object {
        val INVITE_TYPE_KEY = "INVITE_TYPE_KEY"
        val CIRCLE_ID_KEY = "CIRCLE_ID_KEY"
        /**
         * Both extras are stored as Serializable; circleId may be null, but the invite type must
         * be present because onCreate casts it without a null check.
         */
        fun getIntent(c:Context, inviteType: InviteType, circleId: Long? = null):Intent = Intent(c, ContactChoiceActivity::class.java)
                .putExtra(INVITE_TYPE_KEY, inviteType as Serializable)
                .putExtra(CIRCLE_ID_KEY, circleId as Serializable?)
    }

    private var circleId:Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_choice_layout)
        setUpDrawer(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.contact_choice)

        // Adds the fragment only when the container is empty, so a recreated activity keeps its
        // restored fragment instead of stacking a second one.
        if(supportFragmentManager.findFragmentById(R.id.container) as? ContactChoiceFragment == null)
            supportFragmentManager.beginTransaction().add(R.id.container, ContactChoiceFragment()).commit()
        viewSwitcher = findViewById(R.id.activity_contact_choice_vs) as ViewSwitcher
        inviteType = intent.getSerializableExtra(INVITE_TYPE_KEY) as InviteType
        // A null circleId from getIntent stays null here, so the invite is created with no
        // circle.
        circleId = intent.getSerializableExtra(CIRCLE_ID_KEY) as Long?
    }

    /**
     * Only INVITE and REQUEST start a network call; the type comes from the intent read in
     * onCreate.
     */
    override fun onContactSelected(item: Contact) {
        hideKeyboard()
        if(inviteType == InviteType.INVITE) createInvite(item)
        else if(inviteType == InviteType.REQUEST) createRequest(item)
    }

    private fun hideKeyboard(){
        // With no focused view there is no window token and nothing to hide.
        if(currentFocus != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var inviteType: InviteType//for choice type: REQUEST or INVITE

    private lateinit var viewSwitcher: ViewSwitcher

    /**
     * Keeps the latest network call so onDestroy can cancel it; each new call overwrites the
     * reference.
     */
    private var subscription: Subscription? = null


    fun createInvite(item: Contact){
        showProgress()
        // The contact name travels as the invited name of the private invite.
        val dataForSend = InviteCreateEditData(isPublic = false, invitedName = item.name, circleId = circleId)
        // Any type other than EMAIL (that is, PHONE) fills the phone field instead.
        if (item.dataType == Contact.DataType.EMAIL){
            dataForSend.email = item.data
        }else{
            dataForSend.phone = item.data
        }
        // The call runs on a new thread and results arrive on the main thread, so the subscriber
        // can touch views.
        subscription = Rest2.apiService.createInvite(dataForSend)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForInvite())
    }

    fun createRequest(item: Contact){
        showProgress()
        val dataForSend = RequestCreateEditData()
        dataForSend.phone = item.data
        subscription = Rest2.apiService.createRequest(dataForSend)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForRequest())
    }

    /**
     * Each call gets a fresh subscriber, since an RxJava Subscriber cannot be reused once it has
     * unsubscribed.
     */
    fun getSubscriberForInvite() : Subscriber<InviteData> = object : Subscriber<InviteData>(){
        override fun onNext(t: InviteData?) {
            FabricManager.sendMetric("createInvite", "success", true.toString())
            showContent()
            startInviteSendActivity(t!!, InviteType.INVITE)

        }

        override fun onError(e: Throwable?) {
            FabricManager.sendMetric("createInvite", "success", false.toString())
            showContent()
            Exc.showErrorDialog(this@ContactChoiceActivity, e, getString(R.string.failed_to_create_invite))
        }

        // No work here; onNext or onError already handled the outcome.
        override fun onCompleted() {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            // The Up arrow hides the keyboard and closes the screen without setting a result.
            android.R.id.home -> {
                MyApp.hideKeyboard(this)
                finish(); true
            }
            else -> false
        }
    }

    fun getSubscriberForRequest() : Subscriber<RequestData> = object : Subscriber<RequestData>(){
        override fun onNext(t: RequestData?) {
            FabricManager.sendMetric("createRequest", "success", true.toString())
            showContent()
            startInviteSendActivity(t!!, InviteType.REQUEST)
        }

        override fun onError(e: Throwable?) {
            FabricManager.sendMetric("createRequest", "success", false.toString())
            showContent()
            Exc.showErrorDialog(this@ContactChoiceActivity, e, getString(R.string.failed_to_create_request))
        }

        override fun onCompleted() {
        }
    }

    /**
     * setResult comes before finish, so the caller receives RESULT_OK while the send screen opens
     * on top.
     */
    fun startInviteSendActivity(data: Serializable, inviteType: InviteType){
        this@ContactChoiceActivity.startActivity(InviteSendActivity.getIntent(this@ContactChoiceActivity, data, inviteType))
        setResult(Activity.RESULT_OK)
        finish()

    }

    /**
     * Child 0 of the switcher is the content and child 1 is the progress view, following the order
     * of children in the layout.
     */
    fun showContent(){
        viewSwitcher.displayedChild = 0
    }

    fun showProgress(){
        viewSwitcher.displayedChild = 1
    }

    override fun onDestroy() {
        // Stops pending callbacks, so a response after destruction neither touches views nor
        // starts InviteSendActivity.
        subscription?.unsubscribe()
        super.onDestroy()
    }
}
