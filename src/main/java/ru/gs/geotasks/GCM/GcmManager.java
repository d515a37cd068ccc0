package ru.gs.geotasks.GCM;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;

public class GcmManager {
    public static String PROPERTY_REG_ID = "registration_id";
    public static String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Substitute your own sender ID here. This is the project number you got
     * from the API Console.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    static final String TAG = "GcmManager";
    private Activity activity;
    GoogleCloudMessaging gcm;
    String regId;

    public GcmManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices(final Handler handler) {
        // This runs before the null check on activity below, so the null case only matters for the
        // dialog and finish steps.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (activity != null) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The dialog is shown through the handler so it runs on that handler's thread,
                    // and only if the activity is still alive by then.
                    handler.post(new Runnable() {
                        public void run() {
                            if(!activity.isFinishing()) {
                                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
                            }
                        }
                    });

                } else {
                    Log.i("checkPlayServices", "This device is not supported.");
                    // On a device without recoverable Play Services the calling activity is
                    // closed.
                    activity.finish();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void register() throws IOException {
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(activity);
        }

        // This is a blocking network call, so register and its callers must not run on the main
        // thread.
        regId = gcm.register(SENDER_ID);
        // Persist the regID - no need to register again.
        storeRegistrationId();
        Log.d("GCM", "получили и сохранили regId " + regId);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId() {
        SharedPreferences prefs = MyApp.getInstance().getDefaultPreferences();
        // The version code is stored with the id so getRegistrationId can detect an app update and
        // force a new registration.
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
        Log.i(TAG, "Saving regId (" + regId + ") on app version " + appVersion);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId() {
        SharedPreferences prefs = MyApp.getInstance().getDefaultPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // A missing own package is treated as fatal rather than as a version.
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

    public void makeRequestForGcmRegistrationId() throws IOException {
        // The cached instance is replaced on every request, so register never has to create it
        // here.
        gcm = GoogleCloudMessaging.getInstance(activity);
        regId = getRegistrationId();
        if (regId.isEmpty()) {
            try {
                register();
            } catch (IOException ex) {
                Crashlytics.getInstance().core.logException(ex);
                // The original exception is reported to Crashlytics and replaced by a localized
                // message for the caller to show.
                throw new IOException(activity.getString(R.string.gcm_problem_occurred));
            }
        }
    }

}
