/*
 * Checks whether Google Play services can be used on the device. One method shows the library's
 * error dialog for the failure code, and the other only returns the result.
 */
package ru.gs.geotasks.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GPlayServicesUtil {
	

	public static boolean checkIfGServicesAvailable(Activity Act) {
		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Act);
		boolean isAvailable = true;
		if (res != ConnectionResult.SUCCESS){
			// getErrorDialog can return null for codes that have no dialog; request code 0 is
			// passed for the resolution activity. The method returns false whether or not a dialog
			// appears.
			Dialog d = GooglePlayServicesUtil.getErrorDialog(res, Act, 0);
			if (d != null) {
				d.show();
			}
			isAvailable = false;
		}
		return isAvailable;
	}

    public static boolean checkIfGServicesAvailableWithoutMessage(Context context){
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isAvailable = true;
        if (result != ConnectionResult.SUCCESS) {
            isAvailable = false;
        }
        return isAvailable;
    }

}
