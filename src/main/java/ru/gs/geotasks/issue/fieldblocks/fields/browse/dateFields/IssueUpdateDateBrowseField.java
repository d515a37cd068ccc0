/*
 * Read-only field that shows when the issue was last changed. It places itself in the
 * create/update container next to the creation date and supplies its title and timestamp to
 * BaseDateBrowseField.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.templates.BaseDateBrowseField;

public class IssueUpdateDateBrowseField extends BaseDateBrowseField {

    public IssueUpdateDateBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // Hands the base class the create/update group, so this date sits beside the creation
        // date.
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.issue_create_update_container);
        return super.initView(context, groupContainer);
    }

    @Override
    public String getTextForTitle() {
        return parentManager.getParentActivity().getString(R.string.changed_date);
    }

    @Override
    public Long getDateInMillis() {
        return getIssue().getUpdateDate();
    }
}
