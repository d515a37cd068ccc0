/*
 * Edit field for the issue's planned start date. Picked dates go into the issue through
 * setDateToIssue. If the new start passes the end, the end is moved one hour after it and
 * DATE_TO_CHANGED is broadcast so the end field follows. The field also listens for
 * DATE_FROM_CHANGED, which the end field sends when it pulls the start earlier. putChanges reports
 * the before/after pair for the change summary.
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

public class AssignedDateFromFieldEdit extends DateButtonFieldEdit {

    /**
     * Until this is true, setDateToIssue ignores picks. It becomes true on INIT_DATA for existing
     * issues or issues that already have a start, or on the first later update for a new issue.
     */
    private boolean initialized;

    public AssignedDateFromFieldEdit(IssueFieldsManagerEdit parentManager, boolean isPager, boolean isNew) {
        super(parentManager,isPager,isNew);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.first_container);

        // Registers the inherited receiver for start-date broadcasts sent by
        // AssignedDateToFieldEdit. This happens before super.initView builds the views.
        LocalBroadcastManager.getInstance(parentManager.getParentActivity()).registerReceiver(mUpdateDateReceiver,
                new IntentFilter("DATE_FROM_CHANGED"));

        return super.initView(context, groupContainer);
    }

    @Override
    protected void setTitle(TextView title) {
        title.setText(context.getString(R.string.date_start));
    }

    @Override
    protected void setVisibilityOfViews() {
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.work_start_date);
    }

    @Override
    protected void setDateToIssue(Long dateInMills) {
        // A pick that matches the original start to the whole second is not written. For example,
        // an original of 12:00:00.400 and a pick of 12:00:00.900 both divide to the same second,
        // so the issue is left as is.
        if (initialized) {
            if (getIssue().getOriginal() != null && getIssue().getOriginal().getAssignedDateFrom() != null && dateInMills != null) {
                if (getIssue().getOriginal().getAssignedDateFrom() / 1000 != dateInMills / 1000) {
                    setDateFromIfCan(dateInMills);
                }
            } else {
                setDateFromIfCan(dateInMills);
            }
        }
    }

    private void setDateFromIfCan(Long dateInMills) {
        // The start and end are only reconciled when both are already set. If either is null, the
        // start is written alone.
        if (getIssue().getAssignedDateTo() != null && getIssue().getAssignedDateFrom() != null) {
            getIssue().setAssignedDateFrom(dateInMills);
            if(getIssue().getAssignedDateTo() < dateInMills) {
                // Keeps the end after the start. For example, if the start is moved to 15:00 while
                // the end is 14:00, the end becomes 16:00 (start plus 3,600,000 ms), and the same
                // value is broadcast to the end field's receiver.
                getIssue().setAssignedDateTo(dateInMills + (long) (1000 * 60 * 60));
                LocalBroadcastManager.getInstance(MyApp.context)
                        .sendBroadcast(new Intent("DATE_TO_CHANGED")
                                .putExtra("NEW_DATE", dateInMills + (long) (1000 * 60 * 60)));
            }
        } else {
            getIssue().setAssignedDateFrom(dateInMills);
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
        // A new issue has no original, so the summary shows no "before" value.
        if (getIssue().getOriginal() == null) {
            dateBefore = null;
        } else {
            dateBefore = getIssue().getOriginal().getAssignedDateFrom();
        }
        Long dateAfter = getIssue().getChanged().getAssignedDateFrom();

        ModifiedField modifiedFieldStartDate = new ModifiedField(getFieldName(resources));
        if (dateBefore != null) {
            calendar.setTimeInMillis(dateBefore);
            modifiedFieldStartDate.setBefore(dateFormat.format(calendar.getTime()));
        }
        if (dateAfter != null) {
            calendar.setTimeInMillis(dateAfter);
            modifiedFieldStartDate.setAfter(dateFormat.format(calendar.getTime()));
            // The entry is added only when the changed start is non-null. A cleared start is not
            // reported.
            modifiedFields.add(modifiedFieldStartDate);
        }
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            // An existing issue accepts picks straight after INIT_DATA even when it has no start
            // date.
            if (!isNew) {
                initialized = true;
            }
            if (getIssue().getAssignedDateFrom() != null) {
                initialized = true;
                updateDate(getIssue().getAssignedDateFrom());
            }
        } else if (isNew && !initialized) {
            getIssue().setAssignedDateFrom(Calendar.getInstance().getTimeInMillis());
            updateDate(Calendar.getInstance().getTimeInMillis());
            initialized = true;
        } else {
            // All other updates, including every one after initialization, go to the base class.
            super.updateState(updateClause);
        }
    }
}
