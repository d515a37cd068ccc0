/*
 * Gathers the fields shown on the issue browse screen and puts them under one shared manager. The
 * base IssueFieldsManagerBase receives the activity, the issue id and a new CapabilitiesManager.
 * That CapabilitiesManager is not yet initialized; it needs its own initialize call before any
 * permission check.
 */
package ru.gs.geotasks.issue.browse;

import android.support.v4.app.FragmentActivity;

import ru.gs.geotasks.issue.capabilities.CapabilitiesManager;
import ru.gs.geotasks.issue.fieldblocks.customfields.CustomFieldsBrowseView;
import ru.gs.geotasks.issue.fieldblocks.fields.IssueFieldsManagerBase;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.AssignedUserBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.CustomerNameBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.IssueAddressBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.IssueAuthorField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.IssueBrowseGallery;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.IssueDescriptionTypeBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.IssueExecutionTimeDependOnStatusBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.StatusBrowseButtonsField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields.IssueCreateDateBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields.IssueEndDateBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields.IssueStartDateBrowseField;
import ru.gs.geotasks.issue.fieldblocks.fields.browse.dateFields.IssueUpdateDateBrowseField;

public class IssueFieldsManagerBrowse extends IssueFieldsManagerBase<IFieldBase> {

    public IssueFieldsManagerBrowse(FragmentActivity activity, long issueId) {
        super(activity, new CapabilitiesManager(), issueId);
    }

    /**
     * Adds thirteen browse fields to the inherited iFields in this fixed order. Each field gets
     * this manager as its owner. The varargs arguments are not used.
     */
    @Override
    public void initFields(Boolean...arguments) {
        iFields.add(new IssueAuthorField(this));
        iFields.add(new AssignedUserBrowseField(this));
        iFields.add(new IssueExecutionTimeDependOnStatusBrowseField(this));
        iFields.add(new CustomerNameBrowseField(this));
        iFields.add(new IssueDescriptionTypeBrowseField(this));
        iFields.add(new IssueAddressBrowseField(this));
        iFields.add(new IssueBrowseGallery(this));
        iFields.add(new CustomFieldsBrowseView(this));
        iFields.add(new IssueCreateDateBrowseField(this));
        iFields.add(new IssueUpdateDateBrowseField(this));
        iFields.add(new IssueStartDateBrowseField(this));
        iFields.add(new IssueEndDateBrowseField(this));
        iFields.add(new StatusBrowseButtonsField(this));
    }

}
