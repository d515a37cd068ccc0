/*
 * A field block that keeps the edit-screen fields manager and reads the issue through it on each
 * call, so subclasses always get the manager's current issue.
 */
package ru.gs.geotasks.issue.fieldblocks;

import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;

public abstract class ObservableFieldEdit extends FieldEditBlock {
    protected IssueFieldsManagerEdit parentManager;

    public ObservableFieldEdit(IssueFieldsManagerEdit frameFieldsListener) {
        this.parentManager = frameFieldsListener;
    }

    protected EditableIssue getIssue(){
        return parentManager.getIssue();
    }


}
