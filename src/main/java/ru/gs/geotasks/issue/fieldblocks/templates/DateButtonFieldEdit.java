/*
 * Edits one date-time value with two buttons, one opening a date picker and one a time picker. A
 * shared Calendar holds the value: each picker callback writes its part into it, passes the
 * resulting milliseconds to the subclass through setDateToIssue and relabels both buttons.
 * updateDate and the broadcast receiver push a value in from outside and resync both pickers.
 * initView must run before the buttons are tapped or updateDate is called, because the picker
 * fragments are created there.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ObservableFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.utils.DateFormatter;
import ru.gs.geotasks.utils.DatePickerFragment;
import ru.gs.geotasks.utils.TimePickerFragment;

public abstract class DateButtonFieldEdit extends ObservableFieldEdit {

    boolean haveHeader;
    protected boolean isNew;
    /**
     * Starts at construction time and is read and written by both pickers, so a date change keeps
     * the chosen hour and minute, and a time change keeps the chosen day.
     */
    Calendar innerCalendar;
    protected DatePickerFragment datePickerFragment;
    protected TimePickerFragment timePickerFragment;
    protected Button button;
    private Button dateButton;
    private Button timeButton;
    protected UpdateDateReceiver mUpdateDateReceiver;


    /**
     * The pattern gives day.month.year followed by 24-hour hour:minute, and one instance is shared
     * by every field.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * 60 minutes × 60 seconds × 1000 ms = 3600000.
     */
    protected static final long ONE_HOUR_IN_MILLIS = 3600000;

    /**
     * Extra key that the receiver reads for the new value in milliseconds.
     */
    protected static final String NEW_DATE = "NEW_DATE";
    protected static final String DATE_FROM_CHANGED = "DATE_FROM_CHANGED";
    protected static final String DATE_TO_CHANGED = "DATE_TO_CHANGED";

    protected Context context;

    public DateButtonFieldEdit(IssueFieldsManagerEdit issueFieldsManager, boolean haveHeader, boolean isNew) {
        super(issueFieldsManager);
        this.haveHeader = haveHeader;
        this.isNew = isNew;
        innerCalendar = Calendar.getInstance();
        mUpdateDateReceiver = new UpdateDateReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public View initView(Context context, ViewGroup viewGroup) {

        this.context = context;

        datePickerFragment = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (parentManager.canUseIssue()) {
                    // The picker reports the month zero-based, as Calendar.set expects, so it is
                    // stored unchanged; set(year, month, day) leaves hour and minute as they were.
                    // The fragment keeps the chosen day, month and year so it reopens on them.
                    innerCalendar.set(year, month, day);
                    datePickerFragment.setmDay(day);
                    datePickerFragment.setmMonth(month);
                    datePickerFragment.setmYear(year);

                    setDateToIssue(innerCalendar.getTimeInMillis());
                    updateButtonsText();
                }
            }
        }, innerCalendar.get(Calendar.YEAR), innerCalendar.get(Calendar.MONTH), innerCalendar.get(Calendar.DAY_OF_MONTH));

        timePickerFragment = new TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Rebuilds the calendar from the current date plus the picked hour and minute. The
                // calendar and the fragment's time change even when canUseIssue is false; only the
                // write to the issue and the relabelling depend on it.
                innerCalendar.set(innerCalendar.get(Calendar.YEAR), innerCalendar.get(Calendar.MONTH),
                        innerCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                timePickerFragment.updateTime(hourOfDay, minute);
                if (parentManager.canUseIssue()) {
                    setDateToIssue(innerCalendar.getTimeInMillis());
                    updateButtonsText();
                }
            }
        }, innerCalendar.get(Calendar.HOUR_OF_DAY), innerCalendar.get(Calendar.MINUTE));

        // Both pickers are built and seeded from innerCalendar before the superclass builds the
        // view.
        return super.initView(context, viewGroup);
    }

    @Override
    public View getBlockPartView(final Context context, ViewGroup viewGroup) {
        View datePickerView = LayoutInflater.from(context).inflate(R.layout.date_control, viewGroup, false);
        TextView header = (TextView) datePickerView.findViewById(R.id.date_picker_header);
        setTitle(header);
        dateButton = (Button) datePickerView.findViewById(R.id.date_control);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the context to be an AppCompatActivity. The tag lookup means a
                // tap while a dialog with this tag is already in the fragment manager opens
                // nothing new.
                FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                String datePickerDialog = "DatePickerDialog";
                if (fragmentManager.findFragmentByTag(datePickerDialog) == null) {
                    datePickerFragment.show(fragmentManager, datePickerDialog);
                }
            }
        });

        timeButton = (Button) datePickerView.findViewById(R.id.time_control);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                String timePickerDialog = "TimePickerDialog";
                if (fragmentManager.findFragmentByTag(timePickerDialog) == null) {
                    timePickerFragment.show(fragmentManager, timePickerDialog);
                }
            }
        });

        // Runs after both buttons are assigned, so subclasses can hide either of them.
        setVisibilityOfViews();
        return datePickerView;
    }

    /**
     * Needs getBlockPartView to have run; both labels come from the one calendar value.
     */
    private void updateButtonsText() {
        dateButton.setText(DateFormatter.getFormattedDate(innerCalendar.getTimeInMillis()));
        timeButton.setText(DateFormatter.getFormattedTime(innerCalendar.getTimeInMillis()));
    }

    /**
     * Copies an outside value into the calendar and both pickers, then relabels the buttons. It
     * never calls setDateToIssue or checks canUseIssue, so only the display changes. It needs
     * initView and getBlockPartView to have run first.
     */
    protected void updateDate(long newDate) {
        innerCalendar.setTimeInMillis(newDate);
        datePickerFragment.setmDay(innerCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setmMonth(innerCalendar.get(Calendar.MONTH));
        datePickerFragment.setmYear(innerCalendar.get(Calendar.YEAR));
        timePickerFragment.updateTime(innerCalendar.get(Calendar.HOUR_OF_DAY), innerCalendar.get(Calendar.MINUTE));
        updateButtonsText();
    }

    @Override
    public boolean haveHeader() {
        return false;
    }

    protected abstract void setTitle(TextView header);

    @Override
    public void updateState(UpdateClause clause) {
        // Only VIEW_DESTROYED is handled: it detaches the receiver from the application-wide
        // LocalBroadcastManager. Other clauses are ignored.
        if (clause == UpdateClause.VIEW_DESTROYED) {
            LocalBroadcastManager.getInstance(MyApp.getInstance()).unregisterReceiver(mUpdateDateReceiver);
        }
    }

    protected abstract void setVisibilityOfViews();

    protected abstract void setDateToIssue(Long date);

    public class UpdateDateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without NEW_DATE yields 0, which moves the value to the start of the
            // epoch.
            updateDate(intent.getLongExtra(NEW_DATE, 0));
        }
    }
}
