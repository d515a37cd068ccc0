/*
 * Shows help for a user whose confirmation SMS did not arrive, using the phone number passed in
 * the launching intent, and lets them ask for a new code. Tapping resend disables the button
 * behind a spinner and starts Firebase phone verification. A sent code or an instant credential
 * goes back to the caller under PhoneConfirmCodeEnteringFragment's result code and the activity
 * finishes. A failure re-enables the button and shows an error dialog.
 */
package ru.gs.geotasks.user

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.login.fragments.PhoneConfirmCodeEnteringFragment
import ru.gs.geotasks.reportAboutProblem.TimeLogManager
import ru.gs.geotasks.utils.exceptions.Exc

class NoSmsFaqActivity : FragmentActivity() {
    var callBacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    lateinit var progress: ProgressBar
    lateinit var sendCodeAgainBtn: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        setTheme(R.style.DesignThemeFullScreen)
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait, while tablets (per the isTablet resource) keep free
        // rotation.
        if (!resources.getBoolean(R.bool.isTablet )) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_no_sms_faq)
        val phone = intent.getStringExtra(KEY_PHONE)
        // A missing phone extra is shown as an empty string rather than the text "null".
        findViewById<TextView>(R.id.top_text_2).text = getString(R.string.no_sms_faq_text, phone.orEmpty())
        findViewById<Button>(gs.geo4.me.R.id.make_call).setOnClickListener { MyApp.getInstance().makeCall("88000000000") }
        findViewById<TextView>(R.id.additional_info).visibility = if (MyApp.getAccount() == null) VISIBLE else GONE
        sendCodeAgainBtn = findViewById<Button>(R.id.send_again)
        sendCodeAgainBtn.setOnClickListener { sendCodeAgain() }
        progress = findViewById<ProgressBar>(R.id.progress)

    }

    private fun sendCodeAgain() {
        // The callbacks are rebuilt on each tap and kept in a field, so verifyPhoneNumber always
        // receives the instance from the latest request.
        callBacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationFailed(e: FirebaseException?) {
                showProgress(false)
                if (e != null) {
                    // Invalid credentials, network errors and other exceptions each get their own
                    // message, and a null exception falls back to a generic try-again error.
                    if (e is FirebaseAuthInvalidCredentialsException) {
                        Exc.showErrorDialog(this@NoSmsFaqActivity, getString(R.string.wrong_code_from_sms), e)
                    } else if (e is FirebaseNetworkException) {
                        Exc.showErrorDialog(this@NoSmsFaqActivity, getString(R.string.exception_bad_connection), e)
                    } else {
                        Exc.showErrorDialog(this@NoSmsFaqActivity, e.localizedMessage, e)
                    }
                } else {
                    Exc.showErrorDialog(this@NoSmsFaqActivity, IllegalStateException(getString(R.string.error_occurred_try_again)))
                }

            }

            override fun onVerificationCompleted(p0: PhoneAuthCredential?) {
                showProgress(false)
                // Automatic verification yields a credential directly. It is returned under the
                // same result code as a sent code and told apart by the KEY_CREDENTIAL extra.
                setResult(PhoneConfirmCodeEnteringFragment.RESULT_CODE_WAS_SENT, Intent().putExtra(PhoneConfirmCodeEnteringFragment.KEY_CREDENTIAL, p0))
                finish()
            }

            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                showProgress(false)
                setResult(PhoneConfirmCodeEnteringFragment.RESULT_CODE_WAS_SENT, Intent().putExtra(PhoneConfirmCodeEnteringFragment.KEY_VERIFICATION_ID, verificationId))
                finish()
            }
        }
        showProgress(true)
        val stringExtra = intent.getStringExtra(KEY_PHONE)
        TimeLogManager.sendPhoneToServer(stringExtra)
        // Verification times out after 60 seconds, and passing this activity binds the callbacks
        // to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(intent.getStringExtra(KEY_PHONE), 60, TimeUnit.SECONDS, this, callBacks!!)
    }

    /**
     * The button stays disabled while the spinner shows, so a second request cannot start until
     * the first one reports back.
     */
    fun showProgress(show: Boolean) {
        progress.visibility = if (show) VISIBLE else GONE
        sendCodeAgainBtn.isEnabled = !show
    }

    companion object {
        val KEY_PHONE = "PHONE"
        /**
         * The phone stored under KEY_PHONE is what onCreate displays and what sendCodeAgain
         * verifies.
         */
        fun getIntent(phone: String, c: Context): Intent {
            val i = Intent(c, NoSmsFaqActivity::class.java)
            i.putExtra(KEY_PHONE, phone)
            return i
        }
    }
}
