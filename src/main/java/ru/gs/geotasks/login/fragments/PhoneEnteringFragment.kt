/*
 * Collects a phone number, checks it and starts Firebase phone verification for it. On Lollipop
 * and later, checkPhone formats the number to E.164 using the device locale's country; on older
 * versions it rewrites a leading 8 and strips punctuation. It then builds verification callbacks
 * that pass either a ready credential or a verification id, each with the formatted number, to
 * interActor. showProgress switches the next-step button and progress view before the request and
 * after any callback, and a diagnostic snackbar from the base class is put at the top of the
 * layout.
 */
package ru.gs.geotasks.login.fragments

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.Locale
import java.util.concurrent.TimeUnit

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.reportAboutProblem.SimpleSnackbar
import ru.gs.geotasks.reportAboutProblem.TimeLogManager
import ru.gs.geotasks.utils.exceptions.Exc

class PhoneEnteringFragment : FragmentWithPhoneNumberBindingInterAction(){

    lateinit var phoneEt: EditText
    lateinit var nextStepBtn: ImageView
    lateinit var nextStepVs: ViewSwitcher
    lateinit var errorTv: TextView

    companion object {
        val KEY_PHONE = "KEY_PHONE"
        /**
         * The number goes into the arguments bundle, which the framework restores when it
         * recreates the fragment, so onCreateView can pre-fill the field from it.
         */
        fun getInstance(phone: String): PhoneEnteringFragment{
            val frag = PhoneEnteringFragment()
            val args = Bundle()
            args.putString(KEY_PHONE, phone)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_phone_entering, container, false)
        phoneEt = view.findViewById(R.id.phone_edit_text)
        nextStepBtn = view.findViewById(R.id.next_step)
        nextStepVs = view.findViewById(R.id.next_step_progress_view_switcher)
        errorTv = view.findViewById(R.id.error_text)
        nextStepBtn.setOnClickListener { checkPhone(phoneEt.text.toString()) }
        val args = this.arguments
        // If there are no arguments or no KEY_PHONE entry, the field is left empty.
        phoneEt.setText(args?.getString(KEY_PHONE, ""))
        // IME_NULL is included so a hardware Enter key also submits, not just the keyboard's Done
        // action.
        phoneEt.setOnEditorActionListener { textView, id, keyEvent ->
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    checkPhone(phoneEt.text.toString())
                    true
                }
                else false
            }
        // The watcher is added after setText, so pre-filled text is only reformatted once the user
        // edits it.
        phoneEt.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        val account = MyApp.getAccount()
        // A non-blank phone on the current account means the user is replacing an existing number,
        // so the hint and title ask for a new one.
        if(account?.phone != null && !account.phone.isBlank()){
            phoneEt.hint = getString(R.string.enter_new_phone_number)
            view.findViewById<TextView>(R.id.phone_title).text = getString(R.string.enter_new_phone_number)
        }
        else {
            phoneEt.hint = getString(R.string.enter_phone)
            view.findViewById<TextView>(R.id.phone_title).text = getString(R.string.enter_phone)
        }
        phoneEt.requestFocus()
        MyApp.showKeyboard(activity)
        errorTv.setOnClickListener {  }
        return view
    }

    var simpleSnackBar: SimpleSnackbar? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added at index 0, the snackbar becomes the first child of the container; if the base
        // class returns null, nothing is added.
        simpleSnackBar = diagnosticSnack
        simpleSnackBar?.let { this.view.findViewById<LinearLayout>(R.id.phone_entering_container_parent)
            .addView(it, 0) }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        simpleSnackBar?.setTabletParameters()
    }

    /**
     * Replaced on every accepted checkPhone call, so only the most recent request's callbacks are
     * kept here.
     */
    var callBacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

    fun checkPhone(s: String){
        var phone = s
        var errorExist = false
        var formattedPhone: String? = ""
        if (TextUtils.isEmpty(phone)) {
            errorTv.text = getString(R.string.error_field_required)
            errorExist = true
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               // formatNumberToE164 returns null when the number cannot be parsed for that region,
               // which is treated as invalid input.
               formattedPhone = PhoneNumberUtils.formatNumberToE164(phone, Locale.getDefault().country)
                if(formattedPhone == null) {
                    errorExist = true
                    errorTv.text = getString(R.string.error_invalid_phone)
                }
            }
            else {
                // leading "8" is turned into the "+7" country code
                if (phone.startsWith("8")) {
                    // For example, "8 (912) 345-67-89" becomes "+7 (912) 345-67-89"; if
                    // MyApp.isPhoneValid accepts it, the stripping below yields "+79123456789".
                    phone = phone.replaceFirst("8", "+7")
                }
                if (!MyApp.isPhoneValid(phone)) {
                    errorTv.text = getString(R.string.error_invalid_phone)
                    errorExist = true
                } else formattedPhone = phone.replace("(", "")
                        .replace("-", "").replace(")", "")
                        .replace("\\.", "").replace(" ", "")
            }

        // On error, the message stays in errorTv and no request is sent.
        if (errorExist)
            phoneEt.requestFocus()
        else{
            errorTv.text = ""

            callBacks = object: PhoneAuthProvider.OnVerificationStateChangedCallbacks(){

                override fun onVerificationFailed(e: FirebaseException?) {
                    // Callbacks can arrive after the fragment is detached, and getString would
                    // then throw, so they are ignored.
                    if(!isAdded) return
                    showProgress(false)
                    if (e != null) {
                        if (e is FirebaseAuthInvalidCredentialsException) {
                            errorTv.text = getString(R.string.error_invalid_phone)
                        }
                        else if (e is FirebaseTooManyRequestsException) {
                            errorTv.text = getString(R.string.firebase_too_many_requests_error_text)
                        }
                        else if(e is FirebaseNetworkException){
                            errorTv.text = (getString(R.string.exception_bad_connection))
                        }
                        else Exc.showErrorDialog(activity, e.localizedMessage, e)
                    }
                    else Exc.showErrorDialog(activity,
                            IllegalStateException(getString(R.string.error_occurred_try_again)))
                }

                override fun onVerificationCompleted(credential: PhoneAuthCredential?) {
                    if(!isAdded) return
                    showProgress(false)
                    // The formattedPhone captured here is the value from the checkPhone call that
                    // created these callbacks.
                    interActor.onCredentialWasReceived(credential!!, formattedPhone!!)
                }

                override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                    if(!isAdded) return
                    showProgress(false)
                    // The verification id is passed on so a later step can pair it with the code
                    // the user enters.
                    interActor.onJustVerificationIdWasReceived(verificationId!!, formattedPhone!!)
                }
            }
            // The progress view stays visible until one of the callbacks calls
            // showProgress(false).
            showProgress(true)
            TimeLogManager.sendPhoneToServer(formattedPhone!!)
            // The 60-second timeout limits how long Firebase waits for automatic code retrieval
            // before only onCodeSent applies.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(formattedPhone!!, 60L, TimeUnit.SECONDS, activity!! as Activity, callBacks!!)
        }
    }

    /**
     * Child 1 is shown while a request is running and child 0 otherwise; showNext is called only
     * when the shown child differs, so repeating the same value changes nothing. With two
     * children, show=true while 0 is shown moves to 1.
     */
    fun showProgress(show: Boolean){
        val child = nextStepVs.displayedChild
        if(child != if (show) 1 else 0)
            nextStepVs.showNext()
    }
}
