/*
 * Registers or unregisters the device for push messages on the server, off the main thread, and
 * records the outcome in the default preferences. doActionOnServerAsync wraps runAction in an
 * AsyncTask. A cancellable progress dialog opens before the work and closes afterwards. Any
 * exception from runAction comes back as the task result and is shown in an error dialog, while
 * success sends a local "registration_for_push_answer" broadcast. runAction builds its request
 * from the stored push registration id.
 */
package ru.gs.geotasks.GCM;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.PushRegisterData;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;

public class GcmRegistrationManager {
    /**
     * Action codes for runAction; any other value makes runAction send nothing and change no
     * preference.
     */
    public static final int REGISTER_ACTION = 1;
    public static final int UNREGISTER_ACTION = 2;

    public static void doActionOnServerAsync(final FragmentManager fm, final int action) {

        Log.d("GCM", "doActionOnServerAsync, " + action);

        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                // Exceptions are returned rather than thrown so that onPostExecute, which runs on
                // the main thread, can show them in a dialog.
                Exception returnedException = null;
                try {
                    runAction(action);
                } catch (Exception e) {
                    returnedException = e;
                }
                return returnedException;
            }

            @Override
            protected void onPreExecute() {
                // The cancel listener is bound to this task, so tapping cancel in the dialog acts
                // on this running request.
                ProgressDialogFragment.showProgressDialogWithCancelAction(fm,
                        MyApp.getInstance().getString(R.string.wait_please),
                        ProgressDialogFragment.getCancelClickListenerForAsyncTask(this));
            }

            @Override
            protected void onPostExecute(Exception exceptionFromAsyncTaskMethod) {
                ProgressDialogFragment.closeProgressDialogSuccessfully(fm);

                if (exceptionFromAsyncTaskMethod != null){
                    ErrorDialogs.showDialog(exceptionFromAsyncTaskMethod);
                }else {
                    Intent intent = new Intent("registration_for_push_answer");
                    LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
                }

            }
        }.execute();
    }

    public static void runAction(int action) throws Exception {
        // With no stored registration id, which falls back to the empty default, nothing is sent
        // and the preference flag is left unchanged.
        String registrationId = MyApp.getInstance().getDefaultPreferences().getString(GcmManager.PROPERTY_REG_ID, "");
        if (!registrationId.isEmpty()) {
            String deviceAddress = "android://" + MyApp.getInstance().getApplicationContext().getPackageName();
            TimeZone timeZone = TimeZone.getDefault();
            Date date = new Date();
            // The offset is in milliseconds for the current instant, so daylight saving is
            // included; a zone at UTC+3 gives 10800000.
            int timeZoneOffset = timeZone.getOffset(date.getTime());
            String currentLanguageCode = MyApp.getInstance().getResources().getConfiguration().locale.getLanguage();

            if (action == REGISTER_ACTION) {
                PushRegisterData dataSend = new PushRegisterData(registrationId, deviceAddress, timeZoneOffset, currentLanguageCode);

                //регистрируем на сервере
                Rest.issues.registerForPush(dataSend);
                // The flag is written only after the request call returns; if the call throws, the
                // flag keeps its old value.
                MyApp.getInstance().getDefaultPreferences().edit().putBoolean(Constants.PREFERENCES_KEY_REGISTERED_FOR_PUSH, true).apply();
            }

            if (action == UNREGISTER_ACTION) {
                // Unregistering sends only the registration id and the device address, without
                // offset or language.
                PushRegisterData dataSend = new PushRegisterData(registrationId, deviceAddress);

                //дерегистрируем на сервере
                Rest.issues.unregisterForPush(dataSend);
                MyApp.getInstance().getDefaultPreferences().edit().putBoolean(Constants.PREFERENCES_KEY_REGISTERED_FOR_PUSH, false).apply();
            }
        }
    }
}
