/*
 * Read-only field that shows the issue's creation date. It places itself in the create/update
 * container and supplies its title text and timestamp to BaseDateBrowseField, which handles the
 * display.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.templates.BaseDateBrowseField;

public class IssueCreateDateBrowseField extends BaseDateBrowseField {

    public IssueCreateDateBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // Hands the base class the create/update group instead of the whole container, so the date
        // appears in that section.
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.issue_create_update_container);
        return super.initView(context, groupContainer);
    }

    @Override
    public String getTextForTitle() {
        return parentManager.getParentActivity().getString(R.string.created_date);
    }

    @Override
    public Long getDateInMillis() {
        return getIssue().getCreateDate();
    }
}
