/*
 * Edit field for the issue's planned end date, mirroring the start-date field. Picked dates are
 * written through setDateToIssue. If the new end falls before the start, the start is pulled one
 * hour earlier and DATE_FROM_CHANGED is broadcast so the start field follows. The field listens
 * for DATE_TO_CHANGED from that field. A new issue gets an end one hour from now on its first
 * non-INIT update.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.DateButtonFieldEdit;

public class AssignedDateToFieldEdit extends DateButtonFieldEdit {

    /**
     * Gates setDateToIssue. It becomes true on INIT_DATA when the issue is existing or already has
     * an end, or on the first later update for a new issue.
     */
    private boolean initialized;

    public AssignedDateToFieldEdit(IssueFieldsManagerEdit parentManager, boolean isPager, boolean isNew) {
        super(parentManager,isPager,isNew);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.first_container);

        // Registers the inherited receiver for end-date broadcasts sent by
        // AssignedDateFromFieldEdit when it pushes the end later.
        LocalBroadcastManager.getInstance(parentManager.getParentActivity()).registerReceiver(mUpdateDateReceiver,
                new IntentFilter("DATE_TO_CHANGED"));

        return super.initView(context, groupContainer);
    }

    @Override
    protected void setTitle(TextView title) {
        title.setText(context.getString(R.string.date_end));
    }

    @Override
    protected void setVisibilityOfViews() {
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.work_end_date);
    }

    @Override
    protected void setDateToIssue(Long dateInMills) {
        if (initialized) {
            if (getIssue().getOriginal() != null && getIssue().getOriginal().getAssignedDateTo() != null && dateInMills != null) {
                // Dates are compared to the whole second, so a pick equal to the original end
                // apart from milliseconds does not overwrite the issue value.
                if (getIssue().getOriginal().getAssignedDateTo() / 1000 != dateInMills / 1000) {
                    setDateToIfCan(dateInMills);
                }
            } else {
                setDateToIfCan(dateInMills);
            }
        }
    }

    private void setDateToIfCan(Long dateInMills) {
        // The end is reconciled with the start only when both already exist. Otherwise only the
        // end is written.
        if (getIssue().getAssignedDateTo() != null && getIssue().getAssignedDateFrom() != null) {
            getIssue().setAssignedDateTo(dateInMills);
            if(getIssue().getAssignedDateFrom() > dateInMills) {
                // Keeps the start before the end. For example, if the end is set to 09:00 while
                // the start is 10:00, the start becomes 08:00 (end minus 3,600,000 ms), and that
                // value is broadcast to the start field.
                getIssue().setAssignedDateFrom(dateInMills - (long) (1000 * 60 * 60));
                LocalBroadcastManager.getInstance(MyApp.context)
                        .sendBroadcast(new Intent("DATE_FROM_CHANGED")
                                .putExtra("NEW_DATE", dateInMills - (long) (1000 * 60 * 60)));
            }
        } else {
            getIssue().setAssignedDateTo(dateInMills);
        }
    }

    @Override
    public String getRequiredCapabilities() {
        return "update_assigned_period";
    }

    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources resources) {
        Calendar calendar = Calendar.getInstance();
        Long dateBefore;
        // Without an original issue the change has no "before" value.
        if (getIssue().getOriginal() == null) {
            dateBefore = null;
        } else {
            dateBefore = getIssue().getOriginal().getAssignedDateTo();
        }
        Long dateAfter = getIssue().getChanged().getAssignedDateTo();

        ModifiedField modifiedFieldEndDate = new ModifiedField(getFieldName(resources));
        if (dateBefore != null) {
            calendar.setTimeInMillis(dateBefore);
            modifiedFieldEndDate.setBefore(dateFormat.format(calendar.getTime()));
        }
        if (dateAfter != null) {
            calendar.setTimeInMillis(dateAfter);
            modifiedFieldEndDate.setAfter(dateFormat.format(calendar.getTime()));
            // Only reported when the changed end is non-null.
            modifiedFields.add(modifiedFieldEndDate);
        }
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            // An existing end marks the field ready and is shown. An existing issue without an end
            // is still marked ready.
            if (getIssue().getAssignedDateTo() != null) {
                initialized = true;
                updateDate(getIssue().getAssignedDateTo());
            } else if (!isNew) {
                initialized = true;
            }
        } else if (isNew && !initialized) {
            Calendar calendar = Calendar.getInstance();
            // The default end is the current time plus one hour. For example, at 10:15 it becomes
            // 11:15, which matches the start field's default of now plus the hour gap.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + (long) (1000 * 60 * 60));
            getIssue().setAssignedDateTo(calendar.getTimeInMillis());
            updateDate(calendar.getTimeInMillis());
            initialized = true;
        } else {
            // Updates after initialization are handled by the base class.
            super.updateState(updateClause);
        }
    }
}
