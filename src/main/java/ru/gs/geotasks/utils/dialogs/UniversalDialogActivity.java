/*
 * Empty Activity subclass that adds nothing beyond Activity itself.
 */
package ru.gs.geotasks.utils.dialogs;

import android.app.Activity;

public class UniversalDialogActivity extends Activity {
}
