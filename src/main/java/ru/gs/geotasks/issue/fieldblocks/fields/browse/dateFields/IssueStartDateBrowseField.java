/*
 * Read-only field that shows the issue's planned start date (getAssignedDateFrom). It places
 * itself in the period container and supplies its title and timestamp to BaseDateBrowseField,
 * which handles the display.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.templates.BaseDateBrowseField;

public class IssueStartDateBrowseField extends BaseDateBrowseField {

    public IssueStartDateBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // Shares the period container with the end-date field, so both ends of the assigned period
        // appear together.
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.issue_period_browse_container);
        return super.initView(context, groupContainer);
    }

    @Override
    public String getTextForTitle() {
        return parentManager.getParentActivity().getString(R.string.start_date);
    }

    @Override
    public Long getDateInMillis() {
        return getIssue().getAssignedDateFrom();
    }

}
