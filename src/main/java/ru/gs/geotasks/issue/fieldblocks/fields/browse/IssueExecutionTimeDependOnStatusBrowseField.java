/*
 * Shows a coloured status line for the issue. For a closed status it shows the status name;
 * otherwise it shows how long until work starts, how long is left, or how long the issue has been
 * overdue. initView inflates the view into the browse status text container and must run first;
 * updateState fills it on INIT_DATA, reading the issue through the browse manager. The colour
 * comes from the status together with whether the assignment end time has passed, and both text
 * views share it.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.utils.DateFormatter;

public class IssueExecutionTimeDependOnStatusBrowseField implements IFieldBase {

    protected IssueFieldsManagerBrowse parentManager;
    // container for the title and the body of the status text
    protected View container;
    protected TextView titleTextView;
    protected TextView bodyTextView;

    public IssueExecutionTimeDependOnStatusBrowseField(IssueFieldsManagerBrowse parentManager) {
        this.parentManager = parentManager;
    }

    /**
     * inflates custom view from .xml file and adds it to the layout*
     *
     * @return viewGroup, which will be used to contain custom view
     */
    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // look for the container,
        // where we're going to put the header of the field and the contents of it
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.browse_status_text_container);
        // inflate file for the view of this field
        container = LayoutInflater.from(context).inflate(R.layout.browse_status_text_layout, groupContainer, false);
        titleTextView = (TextView) container.findViewById(R.id.title_status);
        bodyTextView = (TextView) container.findViewById(R.id.body_status);
        // The inflated view is added only after its children are looked up, since inflate was told
        // not to attach it.
        groupContainer.addView(container);
        // Returns the outer container it was given, not the inflated view.
        return viewContainer;
    }


    @Override
    public String getFieldName(Resources res) {
        return null;
    }


    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources res) {
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            // The status is looked up again by the id of the issue's status, and that lookup
            // supplies isClosed and the name shown below.
            JStatus status = JStatus.getStatusById(getIssue().getStatus().getId());
            // The overdue flag compares the clock with assignedDateTo, so a closed issue past its
            // end time also gets the colour the helper returns for that flag.
            int color = JStatus.getStatusColorForIssue(
                    parentManager.getParentActivity(),
                    status,
                    System.currentTimeMillis() > getIssue().getAssignedDateTo()
            );

            if (status.isClosed) {
                // INVISIBLE keeps the title's space in the layout so the body does not shift.
                titleTextView.setVisibility(View.INVISIBLE);
                bodyTextView.setText(status.getName());
            } else {
                // With assignedDateFrom 1000 and assignedDateTo 5000: at now 500 the to-start
                // branch shows the time until 1000. At now 3000 it shows the time left until 5000,
                // and at now 6000 the expired branch measures against 5000.
                long now = System.currentTimeMillis();
                // A now equal to assignedDateFrom falls through to the next check, and a now equal
                // to assignedDateTo falls to the expired branch.
                if (now < getIssue().getAssignedDateFrom()) {
                    titleTextView.setText(parentManager.getParentActivity().getString(R.string.to_start));
                    bodyTextView.setText(DateFormatter.getDateDifferenceForDisplay(getIssue().getAssignedDateFrom()));
                }
                else if (now < getIssue().getAssignedDateTo()) {
                    titleTextView.setText(parentManager.getParentActivity().getString(R.string.left_time));
                    bodyTextView.setText(DateFormatter.getDateDifferenceForDisplay(getIssue().getAssignedDateTo()));
                }
                else {
                    titleTextView.setText(parentManager.getParentActivity().getString(R.string.expired_time));
                    bodyTextView.setText(DateFormatter.getDateDifferenceForDisplay(getIssue().getAssignedDateTo()));
                }
            }


            // Applied after the text, so both lines share the colour in every branch, the closed
            // one included.
            titleTextView.setTextColor(color);
            bodyTextView.setTextColor(color);
        }
    }


    protected EditableIssue getIssue() {
        return parentManager.getIssue();
    }
}
