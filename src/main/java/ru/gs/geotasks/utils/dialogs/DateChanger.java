/*
 * Lets a user pick or clear a date on a button and stores the choice under the preference key
 * dateType. A click reads the button's text as dd.MM.yyyy and opens a DatePickerDialog at that
 * date, or at today if the text does not parse. A picked date is saved as milliseconds and shown
 * on the button. The dialog's negative button clears the stored key and puts back placeholder
 * text. The isCancelled flag links the reset and onDateSet: after a reset, the next onDateSet call
 * saves nothing and only clears the flag.
 */
package ru.gs.geotasks.utils.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issues.PreferencesForFilterManager;

public class DateChanger implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Both parsing in onClick and formatting in setDate use this pattern, so text this class
     * writes parses back to the same day.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");


    /**
     * Used only by setDate to format the chosen day, and shared across calls.
     */
    Calendar calendar = Calendar.getInstance();
    Button button;
    Context context;
    // set by the reset button so that the following onDateSet call is ignored
    boolean isCancelled = false;
    String dateType;

    public DateChanger(Context context, Button button, String dateType) {
        this.context = context;
        this.button = button;
        this.dateType = dateType;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (isCancelled) {
            isCancelled = false;
        } else {
            Calendar dateCalendar = Calendar.getInstance();
            // monthOfYear is 0-based as DatePicker gives it, and the hour, minute and second are
            // set to zero.
            dateCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

            PreferencesForFilterManager.saveSelectedLong(MyApp.getInstance().getApplicationContext(), dateType, dateCalendar.getTimeInMillis());

            setDate(year, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public void onClick(View v) {
        long selectedDate = 0;
        Calendar calendar = Calendar.getInstance();
        try {
            // The clicked view is cast to TextView. Placeholder text such as the string set after
            // a reset fails to parse, the exception is swallowed, and selectedDate stays 0.
            selectedDate = dateFormat.parse(((TextView) v).getText().toString()).getTime();
        } catch (Exception e) {
        }
        // A value of 0 means the parse failed, so the calendar keeps the current date.
        if (selectedDate != 0) {
            calendar.setTime(new Date(selectedDate));
        }

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        // Cleared so that a reset left from an earlier dialog cannot suppress the date picked in
        // this one.
        isCancelled = false;
        showDialog(context, this, y, m, d);
    }


    private void setDate(int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        button.setText(dateFormat.format(calendar.getTime()));
    }

    private void showDialog(Context context, DatePickerDialog.OnDateSetListener onDateSetListener, int y, int m, int d) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, y, m, d);
        datePickerDialog.setCancelable(true);
        datePickerDialog.setCanceledOnTouchOutside(true);
        // Replaces the negative button with a clear-date action instead of a plain cancel.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.clear_date), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionsOnResetButtonClick(dialog, context);
            }
        });
        datePickerDialog.show();
    }

    protected void actionsOnResetButtonClick(DialogInterface dialog, Context context) {
        isCancelled = true;
        // A key that contains "Gt" gets the start-date placeholder, and any other key gets the
        // end-date one.
        if (dateType.contains("Gt")) {
            button.setText(context.getResources().getString(R.string.date_start));
            Log.v("retrofit", "gt");
        } else {
            button.setText(context.getResources().getString(R.string.date_end));
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Writes to the default SharedPreferences of the application context, and apply saves the
        // change asynchronously.
        pref.
                edit().
                remove(dateType).
                apply();
        dialog.dismiss();
    }
}
