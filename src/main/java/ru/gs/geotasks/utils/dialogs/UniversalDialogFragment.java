/*
 * Base DialogFragment that casts its host Activity to OnDialogDoneListener when attached. If the
 * host does not implement it, attaching fails right away. In onCreate it picks a Holo dialog theme
 * when R.bool.isTablet is true, and a full-screen Holo theme otherwise.
 */
package ru.gs.geotasks.utils.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.gs.geotasks.R;

/**
 * Base Dialog for all other
 */
public class UniversalDialogFragment extends DialogFragment {

    /**
     * Set in onAttach, so subclasses can use it only after they are attached.
     */
    protected OnDialogDoneListener mDoneListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Activity must implement onDialogDoneListener for connection
            mDoneListener = (OnDialogDoneListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's toString so the failing Activity can be identified.
            throw new ClassCastException(activity.toString() + " must implement OnDialogDoneListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet)) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_NoActionBar);
        }
    }

    public interface OnDialogDoneListener {
        public abstract void onDialogDone(Intent data) ;
    }
}
