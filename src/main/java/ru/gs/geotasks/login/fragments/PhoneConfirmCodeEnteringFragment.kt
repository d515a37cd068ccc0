/*
 * Collects the SMS confirmation code and signs in to Firebase with a phone credential, then
 * fetches a fresh ID token and passes the user and token to interActor. A credential or a
 * verification id arrives through the arguments or updateData, and signInIfNeeded decides whether
 * to sign in at once, fill in the code, or wait for typing. A 20-second countdown runs on a
 * background Timer and posts UI changes to the main thread, and it swaps problemLayoutVs to show
 * the help buttons when time runs out; each sign-in attempt cancels it. nextStepVs doubles as the
 * in-flight flag: while it shows the progress child, typing six characters does not submit again.
 */
package ru.gs.geotasks.login.fragments

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.Timer
import java.util.TimerTask

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.reportAboutProblem.DiagnosticSmsActivity
import ru.gs.geotasks.reportAboutProblem.ReportAboutProblemActivity
import ru.gs.geotasks.reportAboutProblem.SimpleSnackbar
import ru.gs.geotasks.reportAboutProblem.TimeLogManager
import ru.gs.geotasks.user.NoSmsFaqActivity

import rx.Subscription

class PhoneConfirmCodeEnteringFragment : FragmentWithPhoneNumberBindingInterAction() {

    var subscription: Subscription? = null

    var codeEt: EditText? = null
    var nextStepBtn: ImageView? = null
    var nextStepVs: ViewSwitcher? = null
    var problemLayoutVs: ViewSwitcher? = null
    var smsDescTv: TextView? = null
    var timerTv: TextView? = null
    var errorTv: TextView? = null
    /**
     * Only one of verificationId and authCredential is filled from the arguments, because each
     * getInstance variant writes just one of the two keys.
     */
    var verificationId: String? = null
    var authCredential: PhoneAuthCredential? = null
    var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            authCredential = it.getParcelable(KEY_CREDENTIAL)
            verificationId = it.getString(KEY_VERIFICATION_ID)
            phone = it.getString(KEY_PHONE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_confirm_code_entering, container, false)
        codeEt = rootView.findViewById(R.id.code_edit_text)
        nextStepBtn = rootView.findViewById(R.id.next_step)
        nextStepVs = rootView.findViewById(R.id.next_step_progress_view_switcher)
        problemLayoutVs = rootView.findViewById(R.id.problem_solving_vs)
        smsDescTv = rootView.findViewById(R.id.sms_sending_desc)
        errorTv = rootView.findViewById(R.id.error_text)
        timerTv = rootView.findViewById(R.id.timer_tv)

        nextStepBtn!!.setOnClickListener {
            checkCodeOnErrors()
        }
        codeEt!!.addTextChangedListener(object : TextWatcher {
            // A full six-digit code is submitted automatically
            override fun afterTextChanged(s: Editable?) {
                // Skipping while in progress stops a second request when the text changes during
                // sign-in. This watcher is also how an auto-filled code from signInIfNeeded gets
                // submitted, because setText fires afterTextChanged.
                if (!isInProgress()) {
                    if (s.toString().length == 6) {
                        signInWithPhoneAuthCredential()
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        codeEt!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // Zero is EditorInfo.IME_NULL, which a hardware Enter key reports, so Enter
                // submits as well as the Done action.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == 0)) {
                    checkCodeOnErrors()
                    handled = true
                }
                return handled
            }
        })
        smsDescTv!!.text = getString(R.string.sms_sending_desc, phone)
        // Order matters: the countdown starts first, so a sign-in that signInIfNeeded launches at
        // once can cancel it. In the reverse order the timer would restart after the request had
        // begun.
        startTimer()
        signInIfNeeded()
        codeEt!!.requestFocus()
        MyApp.showKeyboard(activity)

        rootView.findViewById<View>(R.id.no_code).setOnClickListener {
            onNoSmsClick()
        }
        rootView.findViewById<View>(gs.geo4.me.R.id.report_about_problem).setOnClickListener {
            onReportAboutProblemClick()
        }

        return rootView
    }

    private var simpleSnackBar: SimpleSnackbar? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The snackbar comes from the base class. Adding it at index 0 puts it above the rest of
        // the container, and view is non-null here because onCreateView has returned.
        simpleSnackBar = diagnosticSnack?.apply {
            this@PhoneConfirmCodeEnteringFragment.view!!
                    .findViewById<LinearLayout>(R.id.confirm_code_entering_container_parent)
                    .addView(this, 0)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        simpleSnackBar?.setTabletParameters()
    }

    /**
     * Only one countdown exists at a time; startTimer cancels the previous Timer before replacing
     * it, and sign-in or updateData cancel it too.
     */
    var timer: Timer? = null

    // Counts down once per second and offers the problem buttons when time runs out
    private fun startTimer() {
        timer?.cancel()
        timer = Timer()
        // timeLeft is captured by the task, which runs on the Timer's own thread, so every view
        // change is posted to the main looper. For example, the first tick at 1 s shows 19, and
        // the twentieth tick at 20 s shows 0, posts showProblemButtons(true) and cancels the
        // Timer.
        var timeLeft = 20
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                timeLeft--
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        timerTv?.setText(timeLeft.toString())
                    }
                })
                if (timeLeft <= 0) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            showProblemButtons(true)
                        }
                    })
                    timer?.cancel()
                }
            }

        }, 1000, 1000)
        // Runs on the calling thread right away, so the help buttons are hidden for the whole
        // countdown.
        showProblemButtons(false)
    }

    override fun onDestroyView() {
        // Cancelling here stops further ticks once the views they update are gone.
        timer?.cancel()
        super.onDestroyView()
    }

    private fun onNoSmsClick() {
        // Nothing starts unless both activity and phone are set. The fragment starts the activity
        // itself, so the result returns to this fragment's onActivityResult.
        activity?.also { activity ->
            phone?.also { phone ->
                startActivityForResult(
                        NoSmsFaqActivity.getIntent(phone, activity),
                        NO_SMS_FAQ_ACTIVITY_REQUEST_CODE
                )
            }
        }
    }

    private fun onReportAboutProblemClick() {
        // Started from the activity, so this result goes to the activity's onActivityResult rather
        // than this fragment's.
        activity?.also { activity ->
            activity.startActivityForResult(
                    ReportAboutProblemActivity.getIntent(activity),
                    DiagnosticSmsActivity.DIAGNOSTIC_SMS_ACTIVITY_CLOSE
            )
        }
    }

    private fun signInIfNeeded() {
        // The condition holds when there is no credential, no smsCode, or an empty one. With no
        // credential (verification-id path), the field is cleared and the code is awaited. A
        // credential without a code signs in at once. A credential with a code falls through to
        // the else branch.
        if (authCredential?.smsCode?.isEmpty() != false) {
            codeEt?.setText("")
            if (authCredential != null) {
                signInWithPhoneAuthCredential()
            }
        } else {
            // Putting a six-character code in the field triggers the TextWatcher, which submits it
            // unless a request is already in progress.
            codeEt?.setText(authCredential?.smsCode)
        }
    }

    fun checkCodeOnErrors() {
        // Checks length only: an empty field gets the required message, "123" gets the wrong-code
        // message, and exactly six characters are submitted.
        if (codeEt?.text?.isEmpty() == true) {
            errorTv?.text = getString(R.string.error_field_required)
        } else if (!(codeEt?.text?.length == 6)) {
            errorTv?.text = getString(R.string.wrong_code_from_sms)
        } else {
            signInWithPhoneAuthCredential()
        }
    }

    /**
     * Child 0 of problemLayoutVs hides the help buttons and child 1 shows them. showNext toggles
     * between the two, so each branch toggles only when the other child is displayed.
     */
    fun showProblemButtons(show: Boolean) {
        if (show) {
            if (problemLayoutVs?.displayedChild != 1) {
                problemLayoutVs?.showNext()
                // The report button's visibility is decided again by TimeLogManager each time the
                // buttons appear.
                if (TimeLogManager.isTimeShowReportAboutProblemBtn()) {
                    view!!.findViewById<TextView>(R.id.report_about_problem).visibility =
                            View.VISIBLE
                } else {
                    view!!.findViewById<TextView>(R.id.report_about_problem).visibility =
                            View.GONE
                }
            }
        } else if (problemLayoutVs?.displayedChild != 0) {

            problemLayoutVs?.showNext()
        }
    }

    fun signInWithPhoneAuthCredential() {
        errorTv?.text = ""
        showProgress(true)
        timer?.cancel()
        timerTv?.text = ""
        // A credential is built from verificationId and the typed text only when none is held, so
        // a provided credential is used as is. Sign-in needs at least one of the two to be set.
        if (verificationId != null) {
            if (authCredential == null) {
                authCredential =
                        PhoneAuthProvider.getCredential(verificationId!!, codeEt?.text.toString())
            }
        }

        FirebaseAuth.getInstance().signInWithCredential(authCredential!!)
                .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        // Results can arrive after the fragment is detached. getString needs an
                        // attached context, so those results are dropped.
                        if (isAdded) {
                            if (task.isSuccessful) {
                                val user = task.result!!.user!!
                                // Progress stays visible until the token request finishes, where
                                // it is switched off.
                                getFirebaseUsersIdToken(user)
                                errorTv?.text = ""
                                TimeLogManager.successLogin(phone!!)
                            } else {
                                showProgress(false)

                                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                    errorTv?.text = getString(R.string.wrong_code_from_sms)
                                } else if (task.exception is FirebaseNetworkException) {
                                    errorTv?.text = getString(R.string.exception_bad_connection)
                                } else {
                                    errorTv?.text = task.exception!!.localizedMessage
                                }
                                // Cleared after a failure, when a verification id exists, so the
                                // next attempt builds a fresh credential from whatever code is
                                // typed then. Without one, the credential is kept for a retry.
                                if (verificationId != null) {
                                    authCredential = null
                                }
                            }
                        }
                    }
                })
    }

    fun getFirebaseUsersIdToken(user: FirebaseUser) {
        // Passing true forces a refresh from the server instead of returning a cached token.
        user.getIdToken(true).addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
            override fun onComplete(task: Task<GetTokenResult>) {
                if (isAdded) {
                    if (task.isSuccessful) {
                        showProgress(false)
                        val idToken = task.result?.getToken()
                        interActor.onFirebaseUserWasReceived(user, idToken!!)
                    } else {
                        showProgress(false)

                        if (task.exception is FirebaseNetworkException) {
                            errorTv?.text = getString(R.string.exception_bad_connection)
                        } else {
                            errorTv?.text = task.exception!!.localizedMessage
                        }
                    }
                }
            }
        })
    }

    fun showProgress(show: Boolean) {
        // For example, show=true while child 0 is displayed toggles to child 1, and show=true
        // while child 1 is already displayed does nothing.
        if (nextStepVs?.displayedChild != if (show) 1 else 0) {
            nextStepVs?.showNext()
        }
    }

    fun isInProgress(): Boolean {
        // Child 1 is the progress view, so this reports whether a sign-in or token request is
        // under way.
        return nextStepVs?.displayedChild == 1
    }

    /**
     * Called for a credential result. Progress is switched off before signInIfNeeded, so a
     * filled-in code can pass the TextWatcher's in-progress check. verificationId is left
     * unchanged.
     */
    fun updateData(cred: PhoneAuthCredential, phone: String) {
        authCredential = cred
        errorTv?.text = ""
        this@PhoneConfirmCodeEnteringFragment.phone = phone
        showProblemButtons(false)
        smsDescTv?.text = getString(R.string.sms_sending_desc, phone)
        showProgress(false)
        signInIfNeeded()
        // Cancelled after signInIfNeeded, so the countdown is stopped whether or not a request
        // started.
        timer?.cancel()
        timerTv?.text = ""
    }

    /**
     * Called for a new verification id. The old credential is cleared, so the next attempt builds
     * one from this id and the newly typed code. signInIfNeeded then just empties the field, and
     * the countdown restarts.
     */
    fun updateData(verId: String, phone: String) {
        verificationId = verId
        authCredential = null
        this@PhoneConfirmCodeEnteringFragment.phone = phone
        smsDescTv?.text = getString(R.string.sms_sending_desc, phone)
        errorTv?.text = ""
        showProgress(false)
        signInIfNeeded()
        startTimer()
    }

    companion object {

        /**
         * These keys serve both the fragment arguments and the extras read back in
         * onActivityResult.
         */
        val KEY_CREDENTIAL = "KEY_CREDENTIAL"
        val KEY_VERIFICATION_ID = "KEY_VERIFICATION_ID"
        val KEY_PHONE = "KEY_PHONE"
        val NO_SMS_FAQ_ACTIVITY_REQUEST_CODE = 1
        val REPORT_RESULT = 2
        val IS_SUCCESS_REPORT_RESULT = "IS_SUCCESS_REPORT_RESULT"

        /**
         * NoSmsFaqActivity must return this result code for its extras to be read.
         */
        val RESULT_CODE_WAS_SENT = 10

        /**
         * Creates a fragment for a credential that is already available, for example one from
         * instant verification with or without an SMS code.
         */
        fun getInstance(cred: PhoneAuthCredential, phone: String) =
                PhoneConfirmCodeEnteringFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(KEY_CREDENTIAL, cred)
                        putString(KEY_PHONE, phone)
                    }
                }

        /**
         * Creates a fragment that waits for the user to type the code for this verification id.
         */
        fun getInstance(verId: String, phone: String) =
                PhoneConfirmCodeEnteringFragment().apply {
                    arguments = Bundle().apply {
                        putString(KEY_VERIFICATION_ID, verId)
                        putString(KEY_PHONE, phone)
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            in listOf(NO_SMS_FAQ_ACTIVITY_REQUEST_CODE) -> {
                if (resultCode == RESULT_CODE_WAS_SENT && data != null) {
                    when {
                        // When both extras are present, the verification id is used and the
                        // credential is ignored.
                        data.getStringExtra(KEY_VERIFICATION_ID) != null -> {
                            val verId = data.getStringExtra(KEY_VERIFICATION_ID)!!
                            // Keeps the phone number already held by the fragment, which must be
                            // set by now.
                            updateData(verId, phone!!)
                        }
                        data.getParcelableExtra<PhoneAuthCredential>(KEY_CREDENTIAL) != null -> {
                            val cred =
                                    data.getParcelableExtra<PhoneAuthCredential>(KEY_CREDENTIAL)!!
                            updateData(cred, phone!!)
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
