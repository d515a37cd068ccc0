/*
 * Screen shown after a problem report is sent. It fills its top text with the user's name and
 * phone number and offers a button that places a call. ReportAboutProblemActivity starts it for a
 * result and finishes itself when it returns.
 */
package ru.gs.geotasks.reportAboutProblem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.Button
import android.widget.TextView

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R

class DiagnosticSmsActivity : FragmentActivity() {
    companion object {
        /**
         * Request code that ReportAboutProblemActivity uses to start this screen and to recognise
         * its return.
         */
        val DIAGNOSTIC_SMS_ACTIVITY_CLOSE = 99

        fun getIntent(context: Context): Intent {
            var intent = Intent(context, DiagnosticSmsActivity::class.java)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.DesignThemeFullScreen)
        if (!resources.getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        setContentView(R.layout.activity_diagnostic_sms)
        val topTextView = findViewById<TextView>(R.id.top_text)
        // The layout's own top_text content is the format template, and the phone number gets a
        // leading plus sign.
        topTextView.text = String.format(findViewById<TextView>(R.id.top_text).text.toString(), TimeLogManager.getName(), "+" + TimeLogManager.getPrefPhoneNumber())

        findViewById<Button>(R.id.make_call).setOnClickListener {
            MyApp.getInstance().makeCall("80000000000")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_OK)
    }


}
