/*
 * Shows the account's phone number and lets the user replace or remove it. Editing opens
 * PhoneConfirmActivity for a result, and a confirmed result runs two requests in order: a patch of
 * the user with the new phone, then a login that reissues the auth token, after which the activity
 * finishes with RESULT_OK. Unbinding asks for confirmation first, then clears the phone locally
 * once the server replies. Each request runs on a new thread and reports on the main thread. The
 * ViewSwitcher flips between content and a progress indicator, and any error flips it back and
 * shows an error dialog.
 */
package ru.gs.geotasks.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher

import com.afollestad.materialdialogs.MaterialDialog

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.rest.receive.JAuthTokenData
import ru.gs.geotasks.rest.retrofit2.Rest2
import ru.gs.geotasks.rest.send.FirebaseAuthData
import ru.gs.geotasks.rest.send.UserDataForSend
import ru.gs.geotasks.tables.JUser
import ru.gs.geotasks.utils.exceptions.Exc

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class PhoneEditActivity:DeepNavigationActivity() {
    /**
     * Holds the subscription of the latest request, and each network call overwrites it.
     */
    var subscription: Subscription? = null
    lateinit var viewSwitcher:ViewSwitcher
    val PHONE_CONFIRM_REQUEST_CODE = 1
    lateinit var userPhoneTv:TextView
    /**
     * Written by sendConfirmedPhone and read later by refreshToken, so the login reuses the same
     * phone, uid and token that were just patched.
     */
    var dataForPhoneChange = UserDataForSend()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_edit)
        setUpDrawer(false)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        viewSwitcher = findViewById(R.id.activity_phone_edit_vs) as ViewSwitcher
        userPhoneTv = findViewById(R.id.user_phone_text_view) as TextView
        setUpEditFields()
    }

    fun setUpEditFields(){
        // finish() does not end this method, so the text and listeners below are still set before
        // the activity closes.
        if (MyApp.getAccount()!!.phone.isNullOrBlank()){
            finish()
        }
        userPhoneTv.setText( MyApp.getAccount()!!.phone )
        findViewById<View>(R.id.delete_phone_btn) .setOnClickListener { onUnbindPhoneClick() }
        findViewById<View>(R.id.phone_layout) .setOnClickListener { editPhone() }
        findViewById<View>(R.id.edit_phone_btn) .setOnClickListener { editPhone() }
    }

    fun editPhone(){
        // The outcome comes back through onActivityResult, matched on PHONE_CONFIRM_REQUEST_CODE.
        startActivityForResult(Intent(this, PhoneConfirmActivity::class.java), PHONE_CONFIRM_REQUEST_CODE)
    }

    fun sendConfirmedPhone(phoneNumber: String, uuid: String, idToken: String) {
        showProgress(true)
        // A fresh object keeps no fields from an earlier attempt.
        dataForPhoneChange = UserDataForSend()
        dataForPhoneChange.setPhone(phoneNumber)
        dataForPhoneChange.setUid(uuid)
        dataForPhoneChange.setIdToken(idToken)
        subscription = Rest2.apiService.patchUserAsObs(MyApp.getAccount()!!.id!!, dataForPhoneChange)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<JUser> { user ->
                            MyApp.getAccount()!!.updateDataFromJUser(user)
                            MyApp.getAccount()!!.save()
                            // The progress view stays visible here, because refreshToken either
                            // finishes the activity or hides it on error.
                            refreshToken()
                        },
                        Action1<Throwable> { e ->
                            showProgress(false)
                            Exc.showErrorDialog(this@PhoneEditActivity, e)
                        })

    }

    fun refreshToken() {
        // Logs in again with the phone, uid and token saved in dataForPhoneChange to get new token
        // data for the changed account.
        subscription = Rest2.apiService.login(FirebaseAuthData(dataForPhoneChange.phone, dataForPhoneChange.uid, dataForPhoneChange.token))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<JAuthTokenData>() {
                    // Left empty because all of the work happens in onNext.
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        showProgress(false)
                        Exc.showErrorDialog(this@PhoneEditActivity, e)
                    }

                    override fun onNext(tokenData: JAuthTokenData) {
                        MyApp.getAccount()!!.setToken(tokenData.token, tokenData.ttl, tokenData.refreshToken)
                        MyApp.getAccount()!!.save()
                        // Tells the caller that the phone number changed.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
    }

    fun onUnbindPhoneClick(){
        MaterialDialog.Builder(this)
                .content(R.string.phone_number_edit_question)
                .positiveText(R.string.unbind)
                .negativeText(R.string.cancel)
                .onPositive { materialDialog, dialogAction -> unbindPhone() }
                .onNegative { materialDialog, dialogAction -> materialDialog.dismiss() }
                .show()
    }

    fun unbindPhone(){
        showProgress(true)
        subscription = Rest2.apiService.unbindPhone(MyApp.getAccount()!!.id!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<JAuthTokenData> { tokenData ->
                            MyApp.getAccount()!!.setToken(tokenData.token, tokenData.ttl, tokenData.refreshToken)
                            // The phone is cleared both on the account and on the stored JUser so
                            // the two agree, and the JUser is updated only when it is found
                            // locally.
                            MyApp.getAccount()!!.phone = null
                            MyApp.getAccount()!!.save()
                            val user = JUser.getUserById(MyApp.getAccount()!!.id)
                            if(user != null) {
                                user.phone = null
                                user.save()
                            }
                            setResult(Activity.RESULT_OK)
                            finish()
                        },
                        Action1<Throwable> { e ->
                            showProgress(false)
                            Exc.showErrorDialog(this@PhoneEditActivity, e)
                        })
    }

    // Child 0 holds the content, child 1 the progress indicator
    fun showProgress(show:Boolean){
        // showNext is called only when the wanted child is not already shown, so repeated calls do
        // nothing. For example, two calls with true move child 0 to 1 and then stop, instead of
        // flipping back to 0.
        if(show){
            if(viewSwitcher.displayedChild != 1){
                viewSwitcher.showNext()
            }
        }else{
            if(viewSwitcher.displayedChild != 0){
                viewSwitcher.showNext()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == PHONE_CONFIRM_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // Assumes a RESULT_OK reply always carries an Intent, and the three extras are passed
            // on to sendConfirmedPhone unchanged.
            val firebasePhone = data!!.getStringExtra(PhoneConfirmActivity.KEY_FIREBASE_USER_PHONE)
            val firebaseUid = data.getStringExtra(PhoneConfirmActivity.KEY_FIREBASE_USER_UID)
            val firebaseToken = data.getStringExtra(PhoneConfirmActivity.KEY_FIREBASE_USER_ID_TOKEN)
            sendConfirmedPhone(firebasePhone, firebaseUid, firebaseToken)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The keyboard is hidden before the up button closes the screen.
                MyApp.hideKeyboard(this)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
