/*
 * Base fragment for phone-binding screens. It resolves the host activity as the
 * PhoneBindingInterActor. When the diagnostics preference is on, it builds a snackbar that opens
 * the diagnostic SMS screen, and each read of diagnosticSnack creates a new snackbar.
 */
package ru.gs.geotasks.login.fragments

import android.os.Bundle
import android.support.v4.app.Fragment

import ru.gs.geotasks.R
import ru.gs.geotasks.login.PhoneBindingInterActor
import ru.gs.geotasks.reportAboutProblem.DiagnosticSmsActivity
import ru.gs.geotasks.reportAboutProblem.SimpleSnackbar
import ru.gs.geotasks.reportAboutProblem.TimeLogManager

open class FragmentWithPhoneNumberBindingInterAction : Fragment() {
    val interActor: PhoneBindingInterActor
        get() {
            val activity = activity
            // A null activity also fails this check, so a detached fragment throws just like a
            // host that lacks the interface.
            if (activity !is PhoneBindingInterActor)
                throw IllegalStateException("Your activity must implement PhoneBindingInterActor interface")
            return activity
        }

    val diagnosticSnack: SimpleSnackbar?
        get()  {
            var simpleSnackbar: SimpleSnackbar? = null
            // When the preference is off the getter returns null, so callers must handle a missing
            // snackbar.
            if (TimeLogManager.isDiagnosticsProcessPref()) {
                simpleSnackbar = SimpleSnackbar(activity!!)
                simpleSnackbar.setOnClickListener{
                    startActivity(DiagnosticSmsActivity.getIntent(activity!!))
                }
                simpleSnackbar.setText(this.getString(R.string.disgnostic_sms_snackbar_text))
                simpleSnackbar.setButtonText(getString(R.string.disgnostic_sms_snackbar_btn_text))
            }
            return simpleSnackbar
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment survives activity recreation. Because interActor reads activity on each
        // access, it follows the new host.
        retainInstance = true
    }
}
