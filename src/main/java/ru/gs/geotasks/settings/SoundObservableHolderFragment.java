/*
 * Keeps one notification-sound change alive while it is sent to the server, across activity
 * recreation. runNotificationDataUpdate stores the request code, sound name and URI in fields and
 * shows a progress dialog. It then builds a PushRegisterData from the stored registration id,
 * package URI, time zone offset and language, and sends it on an IO thread, with results delivered
 * on the main thread. When a response has no error body, the subscriber writes the URI and name to
 * default preferences and asks the host activity to refresh; on error it shows an alert. The host
 * activity must implement the callback interface, because onAttach casts it.
 */
package ru.gs.geotasks.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Date;
import java.util.TimeZone;

import retrofit2.Response;

import ru.gs.geotasks.GCM.GcmManager;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.receive.RequestAnswer;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.PushRegisterData;
import ru.gs.geotasks.utils.exceptions.Exc;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SoundObservableHolderFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so a result that arrives while no activity is
     * attached still updates preferences but skips updateUI.
     */
    private SoundObservableHolderFragmentCallback mSoundObservableHolderFragmentCallback;
    private AlertDialog mAlertDialog;
    /**
     * These three pending fields are set by runNotificationDataUpdate and reset by the subscriber;
     * a non-null mSoundName is how onActivityCreated tells that a request is still running.
     */
    private Integer mSoundRequestCode;
    private String mSoundName;
    private String mSoundUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the pending fields and the live subscription across
        // activity recreation, so the result reaches this same fragment.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation, onDetach has left mAlertDialog null, so a still-pending request gets a
        // fresh progress dialog on the new activity.
        if (mSoundName != null && mAlertDialog == null) {
            showProgressDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // SoundObservableHolderFragmentCallback.
        mSoundObservableHolderFragmentCallback = (SoundObservableHolderFragmentCallback) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSoundObservableHolderFragmentCallback = null;
        // The dialog belongs to the old activity's window, so it is dropped here and rebuilt in
        // onActivityCreated.
        mAlertDialog = null;
    }

    private Subscriber<Response<RequestAnswer>> getSubscriber() {
        return new Subscriber<Response<RequestAnswer>>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                // Only Exception subclasses get an alert, and only while the fragment still has a
                // context; the pending fields are cleared either way.
                if (e instanceof Exception && getContext() != null) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setTitle(getString(R.string.error_catched))
                            .setMessage(Exc.format(e).getParsedError())
                            .setPositiveButton(R.string.alert_ok, (dialog, which) -> dialog.dismiss()).show();
                }
                mSoundName = null;
                mSoundRequestCode = null;
                mSoundUri = null;
            }

            @Override
            public void onNext(Response<RequestAnswer> requestAnswerResponse) {
                dismissProgressDialog();
                // Preferences, the UI refresh and the clearing of the pending fields happen only
                // when the response has no error body; otherwise only the progress dialog is
                // dismissed.
                if (requestAnswerResponse.errorBody() == null) {
                    SharedPreferences prefs = MyApp.getInstance().getDefaultPreferences();
                    // Uses the same codes as the PushRegisterData setters in
                    // runNotificationDataUpdate; for example, code 4 with URI u and name n writes
                    // placeEventsSound=u and placeEventsSoundName=n.
                    switch (mSoundRequestCode) {
                        case 1:
                            prefs.edit().putString("createSound", mSoundUri)
                                    .putString("createSoundName", mSoundName).apply();
                            break;
                        case 2:
                            prefs.edit().putString("updateSound", mSoundUri)
                                    .putString("updateSoundName", mSoundName).apply();
                            break;
                        case 3:
                            prefs.edit().putString("deleteSound", mSoundUri)
                                    .putString("deleteSoundName", mSoundName).apply();
                            break;
                        case 4:
                            prefs.edit().putString("placeEventsSound", mSoundUri)
                                    .putString("placeEventsSoundName", mSoundName).apply();
                            break;
                        case 5:
                            prefs.edit().putString("chatMessageSound", mSoundUri)
                                    .putString("chatMessageSoundName", mSoundName).apply();
                            break;
                    }
                    if (mSoundObservableHolderFragmentCallback != null) {
                        mSoundObservableHolderFragmentCallback.updateUI();
                    }
                    mSoundName = null;
                    mSoundRequestCode = null;
                    mSoundUri = null;
                }
            }
        };
    }

    /**
     * Dismisses the dialog but leaves the reference set until onDetach or the next
     * showProgressDialog.
     */
    private void dismissProgressDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Starts the request and must be called while the fragment has a context, since
     * showProgressDialog needs one.
     */
    public void runNotificationDataUpdate(int soundRequestCode, String name, String soundUri) {
        mSoundRequestCode = soundRequestCode;
        mSoundName = name;
        mSoundUri = soundUri;
        showProgressDialog();

        // Falls back to an empty string when no registration id has been stored.
        String regid = MyApp.getInstance().getDefaultPreferences().getString(GcmManager.PROPERTY_REG_ID, "");
        String uri = "android://" + MyApp.getInstance().getApplicationContext().getPackageName();
        // The offset is in milliseconds and includes daylight saving at the current instant; for
        // example, UTC+3 gives 10800000.
        int timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
        String notificationLanguage = MyApp.getInstance().getResources().getConfiguration().locale.getLanguage();
        PushRegisterData pushRegisterData = new PushRegisterData(regid, uri, timeZoneOffset, notificationLanguage);
        // A code outside 1 to 5 sends only the base registration data and, on success, writes no
        // preference.
        switch (soundRequestCode) {
            case 1:
                pushRegisterData.setCreateSound(soundUri);
                break;
            case 2:
                pushRegisterData.setUpdateSound(soundUri);
                break;
            case 3:
                pushRegisterData.setDeleteSound(soundUri);
                break;
            case 4:
                pushRegisterData.setPlaceEventSound(soundUri);
                break;
            case 5:
                pushRegisterData.setChatMessageSound(soundUri);
                break;
        }

        Rest2.apiService.updateNotificationSettingsRx(pushRegisterData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriber());
    }

    private void showProgressDialog() {
        // Replaces any earlier dialog reference, so only the latest dialog is dismissed later.
        mAlertDialog = new ProgressDialog(getContext());
        mAlertDialog.setMessage(getString(R.string.data_sync));
        mAlertDialog.show();
    }

    public interface SoundObservableHolderFragmentCallback {

        void updateUI();

    }

}
