/*
 * Snackbar helpers for fragments and activities that show plain text, string resources or errors.
 * Fragment variants show nothing when the fragment currently has no view. The Throwable variants
 * turn the error into an ErrorMessage with Exc.format, show its parsedError and add a "?" action
 * that opens a feedback dialog. Plain messages use the short duration, errors and snackLong the
 * long one, and snackIndefinite and snackClickable stay up indefinitely.
 */
package ru.gs.geotasks.utils

import android.app.Activity
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import ru.gs.geotasks.R
import ru.gs.geotasks.tables.ErrorMessage
import ru.gs.geotasks.utils.exceptions.Exc

fun Fragment.snack(t: Throwable) {
    val e = Exc.format(t)
    val v = view
    if (v != null) {
        // The "?" action opens a feedback dialog with the formatted error; it uses the context
        // of the captured v when tapped.
        Snackbar.make(v, e.parsedError, Snackbar.LENGTH_LONG)
                .setAction("?") { Exc.showFeedbackDialog(v.context, e) }
                .show()
    }
}

/**
 * Receives an already formatted ErrorMessage, so there is no Exc.format step, and the "?" action
 * hands it to the feedback dialog unchanged.
 */
fun Fragment.snack(e: ErrorMessage) {
    val v = view
    if (v != null) {
        Snackbar.make(v, e.parsedError, Snackbar.LENGTH_LONG)
                .setAction("?") { Exc.showFeedbackDialog(v.context, e) }
                .show()
    }
}

/**
 * The anchor is looked up by id in the activity; if no view has that id, nothing is shown.
 */
fun Activity.snack(t: Throwable, res: Int) {
    val e = Exc.format(t)
    val v = findViewById<View>(res)
    if (v != null) {
        Snackbar.make(v, e.parsedError, Snackbar.LENGTH_LONG)
                .setAction("?") { Exc.showFeedbackDialog(v.context, e) }
                .show()
    }
}

fun Activity.snack(t: String, viewId: Int) {
    Snackbar.make(findViewById<View>(viewId), t, Snackbar.LENGTH_SHORT).show()
}

fun Fragment.snack(t: String) {
    val v = view
    if (v != null) {
        Snackbar.make(v, t, Snackbar.LENGTH_SHORT).show()
    }
}

fun Fragment.snackLong(t: String, bigText : Boolean = false) {
    val v = view
    if (v != null) {
        val snack = Snackbar.make(v, t, Snackbar.LENGTH_LONG)
        // Lets the message label wrap onto up to three lines.
        if (bigText) {
            (snack.view.findViewById(R.id.snackbar_text) as TextView).maxLines = 3
        }
        snack.show()
    }
}

fun Fragment.snackIndefinite(t: String) {
    val v = view
    if (v != null) {
        Snackbar.make(v, t, Snackbar.LENGTH_INDEFINITE).show()
    }
}

fun Fragment.snack(t: Int) {
    val v = view
    if (v != null) {
        Snackbar.make(v, getString(t), Snackbar.LENGTH_SHORT).show()
    }
}

fun Fragment.snackLong(t: Int) {
    val v = view
    if (v != null) {
        Snackbar.make(v, getString(t), Snackbar.LENGTH_LONG).show()
    }
}

fun Fragment.snackIndefinite(t: Int) {
    val v = view
    if (v != null) {
        Snackbar.make(v, getString(t), Snackbar.LENGTH_INDEFINITE).show()
    }
}

fun Fragment.snackClickable(text: String, listener: View.OnClickListener) {
    val v = view
    if (v != null) {
        val snackbar = Snackbar.make(v, text, Snackbar.LENGTH_INDEFINITE)
        // The listener is set on the whole snackbar view, so a tap anywhere on it fires it. Being
        // indefinite, the snackbar stays until it is dismissed or replaced by another one.
        snackbar.view.setOnClickListener(listener)
        snackbar.show()
    }
}
