/*
 * Shows a TimePickerDialog for a given hour and minute and reports the chosen time to the listener
 * passed at construction. The time fields are read only when the dialog is built, so updateTime
 * and the setters must be called before the dialog is shown to take effect.
 */
package ru.gs.geotasks.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import ru.gs.geotasks.R;

/**
 * Поведение выбора времени
 */
public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener mTimeSetListener;
    private int mHour, mMinute;

    /**
     * The no-argument constructor is used when the fragment is recreated. The listener and time
     * are then not restored, so onCreate closes the picker.
     */
    public TimePickerFragment() {}

    public TimePickerFragment(TimePickerDialog.OnTimeSetListener timeSetListener, int hour, int minute) {
        mTimeSetListener = timeSetListener;
        mHour = hour;
        mMinute = minute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing listener means the fragment was recreated. Turning off the dialog before
        // dismissing keeps onCreateDialog from building a picker with no listener.
        if (mTimeSetListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hour uses the 0-23 form that TimePickerDialog expects; 12- or 24-hour display
        // follows the device setting.
        return new TimePickerDialog(getActivity(), R.style.AlertDialogStyle, mTimeSetListener, mHour, mMinute, DateFormat.is24HourFormat(getActivity()));
    }

    public void updateTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
    }

    public void setmHour(int mHour) {
        this.mHour = mHour;
    }

    public void setmMinute(int mMinute) {
        this.mMinute = mMinute;
    }
}
