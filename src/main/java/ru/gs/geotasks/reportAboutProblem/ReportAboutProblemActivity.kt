/*
 * Collects a problem report from the user: a name, a contact pre-filled with the phone number, and
 * a comment. Pressing send checks that the name and contact are not blank, passes all three values
 * to TimeLogManager, starts sending with putData and shows a progress dialog. On success the
 * dialog closes and DiagnosticSmsActivity opens for a result. On failure the dialog closes with
 * the error message. When the diagnostic screen returns, this screen finishes with RESULT_OK.
 */
package ru.gs.geotasks.reportAboutProblem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import ru.gs.geotasks.R
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment

class ReportAboutProblemActivity : FragmentActivity() {
    companion object {
        val REPORT_RESULT = 1

        fun getIntent(context: Context): Intent {
            var intent = Intent(context, ReportAboutProblemActivity::class.java)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.DesignThemeFullScreen)
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!resources.getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        setContentView(R.layout.fragment_info_report_about_problem_sms)
        val topTextView = findViewById<TextView>(R.id.top_text)
        // The top_text string from the layout is the format template, filled with the phone
        // number.
        topTextView.text = String.format(findViewById<TextView>(R.id.top_text).text.toString(), TimeLogManager.getPhoneNumber())
        setDefaultParams()
        setClickListeners()
        setTextChangedListeners()
    }

    private fun setDefaultParams() {
        val contactForFeedbackEditText = findViewById<EditText>(R.id.contact_for_feedback_edit_text)
        contactForFeedbackEditText.setText(TimeLogManager.getPhoneNumber().toString())
    }

    private fun setClickListeners() {

        findViewById<Button>(R.id.send_data_btn).setOnClickListener {
            sendDataBtnClick()
        }
    }

    /**
     * Hides an error label once the user types into the field that label belongs to.
     */
    class LocalTextWatcher(val textView: TextView) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // count is the number of characters just inserted, so deletions alone leave the label
            // as it is. The post defers the change to the label's message queue instead of running
            // it inside the text-change callback.
            if (count != 0 && !textView.text.isBlank()) {
                textView.post {
                    textView.text = ""
                    textView.visibility = View.GONE
                    textView.postInvalidate()
                }
            }
        }
    }

    private fun setTextChangedListeners() {
        findViewById<EditText>(R.id.user_name_edit_text).addTextChangedListener(
                LocalTextWatcher(findViewById<TextView>(R.id.error_user_name_text))
        )

        findViewById<EditText>(R.id.contact_for_feedback_edit_text).addTextChangedListener(
                LocalTextWatcher(findViewById<TextView>(R.id.error_contact_for_feedback_edit_text))
        )

    }

    /**
     * The progress dialog is shown only when validation passes, and either putData callback closes
     * it.
     */
    private fun sendDataBtnClick() {

        if (isVerificationFieldsCompleteSuccessful()) {
            prepareAndSendData()
            ProgressDialogFragment.showProgressDialog(supportFragmentManager, getString(R.string.sending_contact_data))

        }
    }

    private fun isVerificationFieldsCompleteSuccessful(): Boolean {
        // Blank means empty or whitespace only. The error text is the field_info template filled
        // with the field's hint.
        fun verify(forCheck: EditText, forResult: TextView): Boolean {
            if (forCheck.text.isBlank()) {
                forResult.visibility = View.VISIBLE
                forResult.text = String.format(getString(R.string.field_info), forCheck.hint)
                return false
            }
            return true
        }

        // Both checks run before their results are combined, so each blank field shows its own
        // error at once.
        val isNormalName = verify(findViewById<EditText>(R.id.user_name_edit_text), findViewById<TextView>(R.id.error_user_name_text))
        val isNormalEmail = verify(findViewById<EditText>(R.id.contact_for_feedback_edit_text), findViewById<TextView>(R.id.error_contact_for_feedback_edit_text))

        return isNormalName and isNormalEmail
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked, so this screen finishes with RESULT_OK whatever result
        // the diagnostic screen returned.
        if (requestCode == DiagnosticSmsActivity.DIAGNOSTIC_SMS_ACTIVITY_CLOSE) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun prepareAndSendData() {

        // The three field values are handed to TimeLogManager before putData is called.
        TimeLogManager.setInputDataForPatch(
                findViewById<EditText>(R.id.user_name_edit_text).text.toString(),
                findViewById<EditText>(R.id.contact_for_feedback_edit_text).text.toString(),
                findViewById<EditText>(R.id.comment_edit_text).text.toString())

        TimeLogManager.putData(object : TimeLogSend {
            override fun onSuccess() {
                // The diagnostic screen is started with the request code that onActivityResult
                // matches.
                startActivityForResult(DiagnosticSmsActivity.getIntent(this@ReportAboutProblemActivity), DiagnosticSmsActivity.DIAGNOSTIC_SMS_ACTIVITY_CLOSE)
                ProgressDialogFragment.closeProgressDialogSuccessfully(this@ReportAboutProblemActivity.supportFragmentManager)
            }

            override fun onFailure(t: Throwable) {
                ProgressDialogFragment.closeProgressDialog(this@ReportAboutProblemActivity.supportFragmentManager, this@ReportAboutProblemActivity, t.message)
            }

        })
    }
}
