/*
 * Shared logic for the custom-field section of an issue on both the browse and edit screens. On
 * INIT_DATA, updateState reloads the field definitions, reads the issue's custom-field map, and
 * asks the subclass for one row per filled field and, when the subclass wants it, one per unfilled
 * non-deleted definition. putChanges compares the issue's original and changed maps and reports
 * each difference as a ModifiedField. Subclasses must set mContext and mInnerGroupContainer in
 * initView before updateState runs.
 */
package ru.gs.geotasks.issue.fieldblocks.customfields;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.edit.IFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.fields.IssueFieldsManagerBase;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCustomField;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;

public abstract class CustomFieldsAbstractView implements IFieldEdit {

    protected IssueFieldsManagerBase parentManager;
    /**
     * Values keyed by string, each carrying the field id used to find its definition; the edit
     * view also writes typed values here.
     */
    protected Map<String, JCustomFieldData> fieldsMapFromIssue;
    /**
     * Definitions loaded on the last INIT_DATA; putChanges looks names up in this same list.
     */
    protected List<JCustomField> mCustomFieldListFromDb;

    protected ViewGroup mGroupContainer;
    protected ViewGroup mInnerGroupContainer;

    protected Context mContext;

    public CustomFieldsAbstractView(IssueFieldsManagerBase frameFieldsListener) {
        parentManager = frameFieldsListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing, just override for children vars
    }

    /**
     * Returns null because the section has no single name; each row is labelled with its
     * definition's name.
     */
    @Override
    public String getFieldName(Resources resources) {
        return null;
    }

    @Override
    public String getRequiredCapabilities() {
        return "update";
    }

    /**
     * Three cases are reported. A key in both maps with different values gives (name, old, new). A
     * key only in the original gives (name, old, null). A key only in the changed map gives (name,
     * null, new). For example, original {a:"1"} and changed {a:"2", b:"x"} give (name of a, "1",
     * "2") and (name of b, null, "x").
     */
    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources resources) {
        try {
            Map<String, JCustomFieldData> originalFieldsMap = null;
            if (parentManager.getIssue().getOriginal() != null) {
                originalFieldsMap = parentManager.getIssue().getOriginal().getCustomFields();
            }
            Map<String, JCustomFieldData> changedFieldsMap = parentManager.getIssue().getChanged().getCustomFields();
            // Without an original, as for an issue that has none, or without a changed map,
            // nothing is reported.
            if (changedFieldsMap == null || originalFieldsMap == null) return;
            JCustomField currentCustomField;

            for (Map.Entry<String, JCustomFieldData> item : originalFieldsMap.entrySet()) {
                currentCustomField = getCustomFieldById(mCustomFieldListFromDb, item.getValue().getFieldId());
                if (currentCustomField != null) {
                    if (changedFieldsMap.containsKey(item.getKey())){
                        if (!item.getValue().getValue().equals(changedFieldsMap.get(item.getKey()).getValue())) {
                            modifiedFields.add(new ModifiedField(currentCustomField.getName(),
                                    item.getValue().getValue(),
                                    changedFieldsMap.get(item.getKey()).getValue()
                            ));
                        }
                    } else {
                        modifiedFields.add(new ModifiedField(currentCustomField.getName(),
                                item.getValue().getValue(),
                                null
                        ));
                    }
                } else {
                    // An entry whose field id has no definition is logged and left out of the
                    // result.
                    Crashlytics.getInstance().core.log("getCustomFieldById returns null");
                }
            }

            for (Map.Entry<String, JCustomFieldData> item : changedFieldsMap.entrySet()) {
                // Keys already handled by the first loop are skipped, so each key is reported at
                // most once.
                if (originalFieldsMap.containsKey(item.getKey())) continue;
                currentCustomField = getCustomFieldById(mCustomFieldListFromDb, item.getValue().getFieldId());
                if (currentCustomField != null) {
                    modifiedFields.add(new ModifiedField(currentCustomField.getName(),
                            null,
                            item.getValue().getValue()
                    ));
                } else {
                    Crashlytics.getInstance().core.log("getCustomFieldById returns null");
                }

            }
        } catch (JSONException exc) {
            // A parse failure is logged and shown in a dialog, and entries already added to
            // modifiedFields stay.
            Crashlytics.getInstance().core.logException(exc);
            ErrorDialogs.showDialog(mContext.getString(R.string.problems_with_additional_fields));
        }
    }

    /**
     * Linear search that returns null when no definition has the id.
     */
    private JCustomField getCustomFieldById(List<JCustomField> customFieldList, long itemId) {
        for (JCustomField customField : customFieldList) {
            if (itemId == customField.getId()) {
                return customField;
            }
        }
        return null;
    }

    /**
     * Every clause except INIT_DATA is ignored. Existing rows are cleared first, so a repeated
     * INIT_DATA rebuilds the rows instead of duplicating them.
     */
    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause != UpdateClause.INIT_DATA) return;
        mInnerGroupContainer.removeAllViews();
        mCustomFieldListFromDb = JCustomField.getCustomFieldsByCircle();
        fieldsMapFromIssue = null;
        try {
            fieldsMapFromIssue = parentManager.getIssue().getCustomFields();
            if (fieldsMapFromIssue != null && fieldsMapFromIssue.size() != 0) {
                // Filled values with no definitions at all cannot be labelled, so an error dialog
                // is shown and the section goes to the denied state.
                if (!fieldsMapFromIssue.isEmpty() && mCustomFieldListFromDb.isEmpty()) {
                    ErrorDialogs.showDialog(mContext.getString(R.string.cannot_show_additional_fields));
                    setUiStateDenied(null);
                    return;
                }
                if (fieldsMapFromIssue.size() != 0) {
                    JCustomField currentCustomField;
                    for (Map.Entry<String, JCustomFieldData> item : fieldsMapFromIssue.entrySet()) {
                        currentCustomField = getCustomFieldById(mCustomFieldListFromDb, item.getValue().getFieldId());
                        if (currentCustomField != null) {
                            // Only definitions in "string" format get a row, and other formats are
                            // skipped silently. Each row is inserted at index 0, so filled rows
                            // end up in reverse iteration order, above any unfilled rows appended
                            // later.
                            if (currentCustomField.getFormat().equals("string")) {
                                insertStringField(currentCustomField, item.getValue().getValue(), true);
                            }
                        } else {
                            // One value without a definition stops the build with a dialog. Rows
                            // already inserted stay, and no unfilled rows are added.
                            ErrorDialogs.showDialog(mContext.getString(R.string.cannot_show_additional_fields));
                            return;
                        }
                    }

                    // Appends the definitions whose id appears nowhere in the issue's values,
                    // skipping deleted ones. No format check is made here, unlike the filled rows.
                    if (needAddNotFilledFields()) {

                        for (final JCustomField customField : mCustomFieldListFromDb) {
                            boolean needAddCustomField = true;
                            for (Map.Entry<String, JCustomFieldData> item : fieldsMapFromIssue.entrySet()) {
                                if (item.getValue().getFieldId() == customField.getId()) {
                                    needAddCustomField = false;
                                    break;
                                }
                            }
                            if (needAddCustomField && !customField.isDeleted()) {
                                insertStringField(customField, null, false);
                            }
                        }
                    }
                } else {
                    setUiStateDenied(null);
                }
            } else if (needAddNotFilledFields()) {
                for (final JCustomField customField : mCustomFieldListFromDb) {
                    if (!customField.isDeleted()) {
                        insertStringField(customField, null, false);
                    }
                }
            } else {
                setUiStateDenied(null);
            }
        } catch (JSONException exc) {
            // Same handling as in putChanges: log the failure and show a dialog, keeping any rows
            // built so far.
            Crashlytics.getInstance().core.logException(exc);
            ErrorDialogs.showDialog(mContext.getString(R.string.problems_with_additional_fields));
        }
    }

    public EditableIssue getIssue(){
        return parentManager.getIssue();
    }

    /**
     * Builds one row for a definition and value; insertToBeginning chooses index 0 instead of
     * appending.
     */
    protected abstract void insertStringField(JCustomField currentCustomField, String value, boolean insertToBeginning);

    /**
     * Decides whether definitions with no value in the issue get empty rows.
     */
    protected abstract boolean needAddNotFilledFields();
}
