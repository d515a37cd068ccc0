// Stand-in for Play services' availability check: the stand-in host is always there, so the answer is "available".
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error of this host can be fixed by the user.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        // This stub ignores the code. Play services returns true for codes such as
        // SERVICE_MISSING.
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
