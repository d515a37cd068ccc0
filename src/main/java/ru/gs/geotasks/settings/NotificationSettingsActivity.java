/*
 * Each of the five sound buttons opens the system ringtone picker, passing a request code and the
 * preference key for that sound. onActivityResult turns the picked uri into a display name and
 * hands the code, name and uri to the headless SoundObservableHolderFragment. That fragment is
 * kept across recreation by its tag. updateUI, the fragment's callback, rereads the stored names
 * into the buttons. The vibration switch writes its preference directly.
 */
package ru.gs.geotasks.settings;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.DeepNavigationActivity;
import ru.gs.geotasks.rest.send.PushRegisterData;

/**
 * Push notification settings: the sound of each of the five kinds of events and whether pushes
 * vibrate. A sound is picked with the system ringtone picker and is stored only after the server
 * has accepted it, through SoundObservableHolderFragment; the vibration switch is local.
 */
public class NotificationSettingsActivity extends DeepNavigationActivity implements SoundObservableHolderFragment.SoundObservableHolderFragmentCallback {

    /**
     * Key of the vibration flag in the default preferences; while it is absent, isVibrationEnabled
     * gives true.
     */
    private static final String VIBRATION_ENABLED_KEY = "notificationsVibrationEnabled";
    /**
     * Lets onCreate find the holder fragment kept across recreation instead of adding a second
     * one.
     */
    private static final String SOUND_HOLDER_FRAGMENT_TAG = "sound_holder_fragment";

    // The request codes are the sound codes of SoundObservableHolderFragment.
    private static final int CREATE_SOUND_CODE = 1;
    private static final int UPDATE_SOUND_CODE = 2;
    private static final int DELETE_SOUND_CODE = 3;
    private static final int PLACE_EVENT_SOUND_CODE = 4;
    /**
     * onActivityResult accepts only request codes from CREATE_SOUND_CODE to this one, so the five
     * codes must stay consecutive.
     */
    private static final int CHAT_MESSAGE_SOUND_CODE = 5;

    /**
     * Assigned in onCreate before any click can reach onActivityResult, which uses it.
     */
    private SoundObservableHolderFragment mSoundObservableHolderFragment;

    /**
     * Static, so it reads the preference without an instance of this screen.
     */
    public static boolean isVibrationEnabled() {
        return MyApp.getInstance().getDefaultPreferences().getBoolean(VIBRATION_ENABLED_KEY, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        setUpDrawer(false);
        setTitle(R.string.notification_settings_title);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager still holds the fragment, so it is looked up by
        // tag first.
        mSoundObservableHolderFragment = (SoundObservableHolderFragment) fm.findFragmentByTag(SOUND_HOLDER_FRAGMENT_TAG);
        if (mSoundObservableHolderFragment == null) {
            mSoundObservableHolderFragment = new SoundObservableHolderFragment();
            // Added with a tag and no container, as it has no view.
            fm.beginTransaction().add(mSoundObservableHolderFragment, SOUND_HOLDER_FRAGMENT_TAG).commit();
        }

        findViewById(R.id.notification_settings_create_sound).setOnClickListener(v -> pickSound(CREATE_SOUND_CODE, PushRegisterData.CREATE_SOUND_URI_KEY));
        findViewById(R.id.notification_settings_update_sound).setOnClickListener(v -> pickSound(UPDATE_SOUND_CODE, PushRegisterData.UPDATE_SOUND_URI_KEY));
        findViewById(R.id.notification_settings_delete_sound).setOnClickListener(v -> pickSound(DELETE_SOUND_CODE, PushRegisterData.DELETE_SOUND_URI_KEY));
        findViewById(R.id.notification_settings_place_event_sound).setOnClickListener(v -> pickSound(PLACE_EVENT_SOUND_CODE, PushRegisterData.PLACE_EVENT_URI_SOUND_KEY));
        findViewById(R.id.notification_settings_chat_message_sound).setOnClickListener(v -> pickSound(CHAT_MESSAGE_SOUND_CODE, PushRegisterData.CHAT_MESSAGE_URI_SOUND_KEY));

        CompoundButton vibrationSwitch = (CompoundButton) findViewById(R.id.notification_settings_vibration);
        // Checked before the listener is attached, so showing the stored state does not write it
        // back.
        vibrationSwitch.setChecked(isVibrationEnabled());
        // Stored locally at once with apply; no server call is made for vibration.
        vibrationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                MyApp.getInstance().getDefaultPreferences().edit().putBoolean(VIBRATION_ENABLED_KEY, isChecked).apply());

        updateUI();
    }

    /**
     * Opens the system picker on the sound stored under the given key, or on the default
     * notification sound.
     */
    private void pickSound(int soundCode, String soundUriKey) {
        // Null when no sound was ever stored under this key.
        String currentUri = MyApp.getInstance().getDefaultPreferences().getString(soundUriKey, null);
        // The picker lists notification sounds, offers a "default" entry and hides "silent". It
        // opens on the stored uri, or on the system default notification sound.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        currentUri != null ? Uri.parse(currentUri) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The picker's answer reaches onActivityResult with soundCode as its request code.
        startActivityForResult(intent, soundCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or another request code is ignored.
        if (resultCode == RESULT_OK && data != null && requestCode >= CREATE_SOUND_CODE && requestCode <= CHAT_MESSAGE_SOUND_CODE) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                String name = ringtone != null ? ringtone.getTitle(this) : uri.getLastPathSegment();
                // Nothing is stored here; the fragment stores the name and uri only after the
                // server accepts them.
                mSoundObservableHolderFragment.runNotificationDataUpdate(requestCode, name, uri.toString());
            }
        }
    }

    /**
     * Shows the stored name of each sound, or "default" for a sound never chosen.
     */
    @Override
    public void updateUI() {
        setSoundText(R.id.notification_settings_create_sound, R.string.sound_for_issue_creation, PushRegisterData.CREATE_SOUND_URI_KEY);
        setSoundText(R.id.notification_settings_update_sound, R.string.sound_for_issue_change, PushRegisterData.UPDATE_SOUND_URI_KEY);
        setSoundText(R.id.notification_settings_delete_sound, R.string.sound_for_issue_deletion, PushRegisterData.DELETE_SOUND_URI_KEY);
        setSoundText(R.id.notification_settings_place_event_sound, R.string.sound_for_place_event, PushRegisterData.PLACE_EVENT_URI_SOUND_KEY);
        setSoundText(R.id.notification_settings_chat_message_sound, R.string.sound_for_chat_message, PushRegisterData.CHAT_MESSAGE_URI_SOUND_KEY);
    }

    /**
     * The text is the title, a line break, then the stored name, e.g. the title for issue creation
     * over the default sound's label.
     */
    private void setSoundText(int viewId, int titleRes, String soundUriKey) {
        // SoundObservableHolderFragment stores the name under the uri key plus "Name".
        String soundName = MyApp.getInstance().getDefaultPreferences().getString(soundUriKey + "Name", getString(R.string.default_notification_sound));
        ((TextView) findViewById(viewId)).setText(getString(titleRes) + "\n" + soundName);
    }
}
