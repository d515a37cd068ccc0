/*
 * Manages the edit fields of the issue create and edit screen on top of IssueFieldsManagerBase.
 * initFields builds the field list once, with a status spinner only for existing issues, and
 * initField gives each field the shared lock click listener. notifyHasUpdate lets the base handle
 * each update clause, reapplies capability state to every field, tracks whether a file is being
 * processed and moves the map marker on MAP_POINT. getChanges gathers one ModifiedField per
 * changed value, the location first, and the fragment uses it to decide whether to save. The
 * static canEditIssue checks that the issue refers to no deleted user, customer, type or custom
 * field.
 */
package ru.gs.geotasks.issue.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.SpannedString;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.capabilities.CapabilitiesManager;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.customfields.CustomFieldsEditView;
import ru.gs.geotasks.issue.fieldblocks.fields.IssueFieldsManagerBase;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.AssignedDateFromFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.AssignedDateToFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.AssignedUserFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.CustomerNameFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.CustomerPhoneFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.IssueNewEditGallery;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.StatusSpinnerFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.TextFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.TypeFieldEdit;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCustomField;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Fields are IFieldEdit instances kept in the base class's iFields list.
 */
public class IssueFieldsManagerEdit extends IssueFieldsManagerBase<IFieldEdit> {

    private boolean mIsNew;
    /**
     * Moves the map marker; the constructor receives one and the fragment replaces it through
     * setPointFragmentInteraction when its view is created.
     */
    private PointFragment.OnPointFragmentInteraction<EditableIssue> mPointFragmentInteraction;


    public IssueFieldsManagerEdit(FragmentActivity parentActivity, long issueId, CapabilitiesManager capabilitiesManager, PointFragment.OnPointFragmentInteraction pointFragmentInteraction) {
        super(parentActivity, capabilitiesManager, issueId);

        this.mPointFragmentInteraction = pointFragmentInteraction;
    }

    /**
     * Assigned user, customer and type are checked first, and custom fields only if none of them
     * is deleted; either failure shows a dialog and returns false, while a JSONException is logged
     * and leaves the result true.
     */
    public static boolean canEditIssue(EditableIssue issue) {
        boolean resultCheckIssueParameters = true;
        if ((issue.getAssignedUser() != null && issue.getAssignedUser().isDeleted()) || (issue.getCustomer() != null && issue.getCustomer().isDeleted()) || (issue.getType() != null && issue.getType().isDeleted())) {
            resultCheckIssueParameters = false;
            ErrorDialogs.showDialog(MyApp.getInstance().getString(R.string.exist_deleted_parameters));
        } else {
            try {
                if (areDeletedCustomFieldsExist(issue.getCustomFields())) {
                    resultCheckIssueParameters = false;
                    ErrorDialogs.showDialog(MyApp.getInstance().getString(R.string.exist_deleted_parameters));
                }
            } catch (JSONException e) {
                Log.e(IssueFieldsManagerEdit.class.getSimpleName(), e.toString());
            }
        }
        return resultCheckIssueParameters;
    }

    /**
     * A null map gives false; otherwise each issue field is looked up by id in the field list, and
     * the labelled break ends both loops at the first match marked deleted, e.g. issue field 7
     * against a deleted field 7 returns true.
     */
    private static boolean areDeletedCustomFieldsExist(Map<String, JCustomFieldData> issueCustomFields) {
        boolean fieldDeleted = false;
        if (issueCustomFields != null) {
            List<JCustomField> jCustomFieldList = JCustomField.getCustomFieldsByCircle();
            Iterator<Map.Entry<String, JCustomFieldData>> iterator = issueCustomFields.entrySet().iterator();
            loop:
            while (iterator.hasNext()) {
                Map.Entry<String, JCustomFieldData> entry = iterator.next();
                Iterator<JCustomField> iteratorCustomFields = jCustomFieldList.iterator();
                while (iteratorCustomFields.hasNext()) {
                    JCustomField next = iteratorCustomFields.next();
                    if (next.getId() == entry.getValue().getFieldId() && next.isDeleted()) {
                        fieldDeleted = true;
                        break loop;
                    }
                }
            }
        }
        return fieldDeleted;
    }

    public boolean isNew() {
        return mIsNew;
    }

    /**
     * Expects at least one argument, the new-issue flag. Every field except the gallery gets true
     * as its second argument only when editing; the gallery always gets true.
     */
    @Override
    public void initFields(Boolean... arguments) {
        mIsNew = arguments[0];
        if (!mIsNew) {
            iFields.add(new StatusSpinnerFieldEdit(this, !mIsNew));
        }
        iFields.add(new TextFieldEdit(this, !mIsNew));
        iFields.add(new IssueNewEditGallery(this, true));
        iFields.add(new AssignedUserFieldEdit(this, !mIsNew));
        // The date fields also receive the new-issue flag itself as a third argument.
        iFields.add(new AssignedDateFromFieldEdit(this, !mIsNew, mIsNew));
        iFields.add(new AssignedDateToFieldEdit(this, !mIsNew, mIsNew));
        iFields.add(new CustomerNameFieldEdit(this, !mIsNew));
        iFields.add(new CustomerPhoneFieldEdit(this, !mIsNew));
        iFields.add(new TypeFieldEdit(this, !mIsNew));
        // The expression mIsNew ? false : true equals !mIsNew, the same flag the other fields
        // receive.
        iFields.add(new CustomFieldsEditView(this, mIsNew ? false : true));
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every field receives every result; this loop does no filtering by request code.
        for (IFieldEdit iFieldEdit : iFields) {
            iFieldEdit.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setPointFragmentInteraction(PointFragment.OnPointFragmentInteraction pointFragmentInteraction) {
        this.mPointFragmentInteraction = pointFragmentInteraction;
    }

    @Override
    public void notifyHasUpdate(UpdateClause updateClause) {
        super.notifyHasUpdate(updateClause);
        // After the base handles the clause, capability state is reapplied to every field, so each
        // update ends with fields matching their permissions.
        for (IFieldEdit iField : iFields) {
            capabilitiesManager.setCorrectUIState(iField);
        }
        // Any exception while handling the clause, including from the marker move, is shown in an
        // error dialog instead of propagating.
        try {
            if (updateClause == UpdateClause.FILE_PROCESSING_STARTED) {
                isFileInProcess = true;
            }
            if (updateClause == UpdateClause.FILE_PROCESSING_ENDED) {
                isFileInProcess = false;
            }
            switch (updateClause) {
                case MAP_POINT:
                    // The marker is moved only when an issue with a point is loaded.
                    if (getIssue() != null && getIssue().getPoint() != null) {
                        mPointFragmentInteraction.changeMarkerPosition(getIssue());
                    }
                    break;
            }
        } catch (Exception e) {
            Exc.showErrorDialog(getParentActivity(), e);
        }
    }

    public List<ModifiedField> getChanges() {
        List<ModifiedField> modifiedFieldList = new LinkedList<>();
        // The list stays empty when no issue is loaded or its changed part is not actual.
        if (mIssue != null && mIssue.getChanged().isActual()) {
            // A changed point yields a location entry: the original address as before, and the
            // current address or a placeholder text as after.
            if (mIssue.getChanged().getPoint() != null) {
                ModifiedField modifiedField = new ModifiedField(getParentActivity().getString(R.string.location));
                if (mIssue.getOriginal() != null) {
                    modifiedField.setBefore(mIssue.getOriginal().getPoint().address);
                }
                if (mIssue.getPoint().address != null) {
                    modifiedField.setAfter(mIssue.getPoint().address);
                } else {
                    modifiedField.setAfter(getParentActivity().getString(R.string.point_without_address));
                }
                modifiedFieldList.add(modifiedField);
            }
            // Each field then appends its own changes after the location entry.
            for (IFieldEdit iField : iFields) {
                iField.putChanges(modifiedFieldList, getParentActivity().getResources());
            }
        }
        return modifiedFieldList;
    }

    public boolean changesExist() {
        // Builds the full change list on each call, so it costs as much as getChanges.
        return !getChanges().isEmpty();
    }

    @Override
    protected void initField(IFieldEdit field) {
        super.initField(field);
        // Each field gets the lock listener as the base class initialises it.
        field.setOnLockClickListener(onLockClickListener);
    }

    View.OnClickListener onLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only ImageButton clicks are handled; the field name and capability key come from
            // tags stored on the button.
            if(v instanceof ImageButton){
                ImageButton imageButton = (ImageButton) v;
                String fieldName = imageButton.getTag(R.string.tag_field_name).toString();
                String fieldCapability = imageButton.getTag(R.string.tag_field_capabilities).toString();
                SpannedString lockMessage = capabilitiesManager.getLockMessage(fieldCapability);
                // The title inserts the field name into the field_not_edit format string, and the
                // message is the capabilities manager's lock text for that capability.
                showMessage(getParentActivity(),String.format(getParentActivity().getString(R.string.field_not_edit),fieldName),lockMessage);

            }
        }

        private void showMessage(Context context,String inscription,SpannedString message){
            // A cancelable dialog in AlertDialogStyle, shown on the given context.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
            builder.setTitle(inscription).setMessage(message);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    public View.OnClickListener getOnLockClickListener(){
        return onLockClickListener;
    }

    /**
     * Set and cleared only by the FILE_PROCESSING_STARTED and FILE_PROCESSING_ENDED clauses in
     * notifyHasUpdate.
     */
    private boolean isFileInProcess;
    public boolean isFileInProcess(){
        return isFileInProcess;
    }
}
