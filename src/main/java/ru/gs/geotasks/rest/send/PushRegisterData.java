/*
 * Builds the body that registers a device for push messages, with a registration id, an fqn value,
 * and optionally a GMT offset, language and a set of notification sound URIs. The full constructor
 * loads the five sound URIs from the app's default shared preferences, falling back to the system
 * default notification sound, and keeps them in a nested MobileSounds object. The per-sound
 * setters forward into that object, so they work only after the full constructor has run. The
 * SerializedName annotations fix the JSON key of each field for Gson.
 */
package ru.gs.geotasks.rest.send;

import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.google.gson.annotations.SerializedName;

import ru.gs.geotasks.MyApp;

public class PushRegisterData
{
    /**
     * Preference keys under which the chosen sound URI for each kind of event is stored; each key
     * equals the JSON name of the matching MobileSounds field.
     */
    public static final String CREATE_SOUND_URI_KEY = "createSound";
    public static final String UPDATE_SOUND_URI_KEY = "updateSound";
    public static final String DELETE_SOUND_URI_KEY = "deleteSound";
    public static final String PLACE_EVENT_URI_SOUND_KEY = "placeEventsSound";
    public static final String CHAT_MESSAGE_URI_SOUND_KEY = "chatMessageSound";

    @SerializedName("regId")
    private String mRegId;
    @SerializedName("fqn")
    private String mFqn;
    @SerializedName("gmtOffset")
    private Integer mGmtOffset;
    @SerializedName("lang")
    private String mLang;
    @SerializedName("mobileSounds")
    private MobileSounds mMobileSounds;

    /**
     * Leaves offset, language and sounds null, so the sound setters below throw
     * NullPointerException on an object built this way.
     */
    public PushRegisterData(String regId, String fqn)
    {
        mRegId = regId;
        mFqn = fqn;
    }

    public PushRegisterData(String regId, String fqn, int gmtOffset, String lang)
    {
        this(regId, fqn);
        mGmtOffset = gmtOffset;
        mLang = lang;
        installSounds();
    }

    /**
     * Each sound is read independently, so a user who chose only some sounds gets the system
     * default for the rest.
     */
    private void installSounds()
    {
        // The default is resolved once and reused as the fallback for all five lookups.
        String defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

        SharedPreferences preferences = MyApp.getInstance().getDefaultPreferences();

        String createSound = preferences.getString(CREATE_SOUND_URI_KEY, defaultUri);
        String updateSound = preferences.getString(UPDATE_SOUND_URI_KEY, defaultUri);
        String deleteSound = preferences.getString(DELETE_SOUND_URI_KEY, defaultUri);
        String placeEventsSound = preferences.getString(PLACE_EVENT_URI_SOUND_KEY, defaultUri);
        String chatMessageSound = preferences.getString(CHAT_MESSAGE_URI_SOUND_KEY, defaultUri);

        mMobileSounds = new MobileSounds(createSound, updateSound, deleteSound, placeEventsSound, chatMessageSound);
    }

    public void setCreateSound(String uri)
    {
        mMobileSounds.setCreateSound(uri);
    }

    public void setUpdateSound(String uri)
    {
        mMobileSounds.setUpdateSound(uri);
    }

    public void setDeleteSound(String uri)
    {
        mMobileSounds.setDeleteSound(uri);
    }

    public void setPlaceEventSound(String uri)
    {
        mMobileSounds.setPlaceEventSound(uri);
    }

    public void setChatMessageSound(String uri)
    {
        mMobileSounds.setChatMessageSound(uri);
    }

    private static class MobileSounds
    {
        @SerializedName("createSound")
        private String mCreateSound;
        @SerializedName("updateSound")
        private String mUpdateSound;
        @SerializedName("deleteSound")
        private String mDeleteSound;
        @SerializedName("placeEventsSound")
        private String mPlaceEventSound;
        @SerializedName("chatMessageSound")
        private String mChatMessageSound;

        public MobileSounds(String createSound, String updateSound, String deleteSound, String placeEventsSound, String chatMessageSound)
        {
            mCreateSound = createSound;
            mUpdateSound = updateSound;
            mDeleteSound = deleteSound;
            mPlaceEventSound = placeEventsSound;
            mChatMessageSound = chatMessageSound;
        }

        public void setCreateSound(String uri)
        {
            mCreateSound = uri;
        }

        public void setUpdateSound(String uri)
        {
            mUpdateSound = uri;
        }

        public void setDeleteSound(String uri)
        {
            mDeleteSound = uri;
        }

        public void setPlaceEventSound(String uri)
        {
            mPlaceEventSound = uri;
        }

        public void setChatMessageSound(String uri)
        {
            mChatMessageSound = uri;
        }
    }
}
