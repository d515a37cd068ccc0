/*
 * Editable custom-field section. Each row is a field template with a header, a lock and an
 * EditText, built in an inner container taken from the parent. Typing updates fieldsMapFromIssue
 * and writes the whole map back to the issue, so putChanges later sees the edit among the changed
 * custom fields. The allowed and denied states apply to every row, and rows for fields deleted on
 * the server stay disabled.
 */
package ru.gs.geotasks.issue.fieldblocks.customfields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCustomField;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;

public class CustomFieldsEditView extends CustomFieldsAbstractView {

    /**
     * Returned by haveHeader, which decides whether each row shows its header.
     */
    private boolean mHeaderNeeded;
    /**
     * Hold the last inserted row; the allowed and denied states apply to every row.
     */
    ViewGroup fieldViewContainer;
    /**
     * The last inserted row's lock; together with fieldViewContainer it only signals that at least
     * one row was built.
     */
    View lock;

    public CustomFieldsEditView(IssueFieldsManagerEdit frameFieldsListener, boolean mHeaderNeeded) {
        super(frameFieldsListener);
        this.mHeaderNeeded = mHeaderNeeded;
    }

    @Override
    public View initView(Context context, ViewGroup parent) {
        mContext = context;
        // No outer container is stored, because this view never hides the whole section.
        mInnerGroupContainer = (ViewGroup)parent.findViewById(R.id.custom_fields_container);
        return null;
    }

    @Override
    protected void insertStringField(final JCustomField currentCustomField, String value, boolean insertToBeginning){

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View blockContainer = inflater.inflate(R.layout.field_template, mInnerGroupContainer, false);
        final TextView header = (TextView) blockContainer.findViewById(R.id.header);
        header.setText(currentCustomField.getName());
        if (!haveHeader()) {
            header.setVisibility(View.GONE);
        }
        lock = blockContainer.findViewById(R.id.lock);
        lock.setTag(R.string.tag_field_name, currentCustomField.getName());
        lock.setTag(R.string.tag_field_capabilities, getRequiredCapabilities());
        // Each lock gets the manager's shared listener directly, since setOnLockClickListener does
        // nothing here; the tags above tell that listener which field was tapped. The cast holds
        // because the constructor takes an IssueFieldsManagerEdit.
        lock.setOnClickListener(((IssueFieldsManagerEdit)parentManager).getOnLockClickListener());
        fieldViewContainer = (ViewGroup)blockContainer.findViewById(R.id.container);
        View view = inflater.inflate(R.layout.edit_text_layout, fieldViewContainer, false);
        EditText editContainer = (EditText)view.findViewById(R.id.edit_text_field);
        // A null value leaves the field empty so the hint shows.
        if (value != null) {
            editContainer.setText(value);
        }
        // The watcher is attached after setText, so loading an existing value does not count as an
        // edit.
        editContainer.addTextChangedListener(getTextChangedListener(currentCustomField));
        editContainer.setHint(mContext.getString(R.string.enter_value_for_additional_field) + " \"" + currentCustomField.getName() + "\"");
        fieldViewContainer.addView(view);
        // A deleted field is disabled and tagged so setRowsEnabled keeps it disabled, and its
        // header gets a suffix.
        if (currentCustomField.isDeleted()) {
            editContainer.setEnabled(false);
            editContainer.setTag(R.string.field_deleted_from_server, true);
            header.setText(header.getText() + (mContext.getString(R.string.field_deleted_from_server)));
        } else {
            editContainer.setEnabled(true);
        }
        if (insertToBeginning) {
            mInnerGroupContainer.addView(blockContainer, 0);
        } else {
            mInnerGroupContainer.addView(blockContainer);
        }
    }

    @Override
    protected boolean needAddNotFilledFields() {
        return true;
    }

    @Override
    public void setOnLockClickListener(View.OnClickListener listener) {

    }

    @Override
    public boolean haveHeader() {
        return mHeaderNeeded;
    }

    /**
     * Each watcher captures its definition and keys the map by the field's translit, so an edit
     * replaces the issue's entry only if the issue keys that field the same way.
     */
    private TextWatcher getTextChangedListener(final JCustomField currentField) {
        return new TextWatcher() {
            String textBefore;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot taken before each change, so afterTextChanged can skip changes that
                // leave the text unchanged.
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(textBefore)) return;
                // Created lazily when the issue had no custom-field map.
                if (fieldsMapFromIssue == null) {
                    fieldsMapFromIssue = new HashMap<String, JCustomFieldData>();
                }
                // Clearing the text removes the key instead of storing an empty string, so
                // putChanges reports (old, null) for a field that had an original value.
                if (s.toString().isEmpty()) {
                    fieldsMapFromIssue.remove(currentField.getTranslit());
                } else {
                    fieldsMapFromIssue.put(currentField.getTranslit(), new JCustomFieldData(currentField.getId(), s.toString()));
                }

                try {
                    // The whole map is written back after every effective change.
                    getIssue().setCustomFields(fieldsMapFromIssue);
                } catch (JSONException exc) {
                    Crashlytics.getInstance().core.logException(exc);
                    ErrorDialogs.showDialog(mContext.getString(R.string.custom_field_entering_error_occurred));
                }
            }
        };
    }

    @Override
    public void setUiStateAllowed(Set<String> capabilityIDs) {
        // Does nothing until at least one row has been built.
        if ((fieldViewContainer != null) && (lock != null)) {
            setRowsEnabled(true);
        }
    }

    @Override
    public void setUiStateDenied(Set<String> capabilityIDs) {
        if ((fieldViewContainer != null) && (lock != null)) {
            setRowsEnabled(false);
        }
    }

    /**
     * For each row, shows the lock when disabling and hides it when enabling, then recursively
     * sets the enabled state on the row's container. Children without a lock or without a
     * ViewGroup container are skipped.
     */
    private void setRowsEnabled(boolean value) {
        for (int i = 0; i < mInnerGroupContainer.getChildCount(); i++) {
            View row = mInnerGroupContainer.getChildAt(i);
            View rowLock = row.findViewById(R.id.lock);
            View rowContainer = row.findViewById(R.id.container);
            if (rowLock == null || !(rowContainer instanceof ViewGroup)) continue;
            rowLock.setVisibility(value ? View.GONE : View.VISIBLE);
            setEnableGroup((ViewGroup) rowContainer, value);
            // A field deleted on the server stays disabled.
            View rowEdit = row.findViewById(R.id.edit_text_field);
            if (rowEdit != null && rowEdit.getTag(R.string.field_deleted_from_server) != null) {
                rowEdit.setEnabled(false);
            }
        }
    }

    /**
     * Recursion is needed because setEnabled on a ViewGroup does not reach its children. This
     * class does not extend FieldEditBlock, so it keeps its own copy of that walk.
     */
    private void setEnableGroup(ViewGroup vg, boolean value) {
        vg.setEnabled(value);
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnableGroup((ViewGroup)child, value);
            } else {
                child.setEnabled(value);
            }
        }
    }
}
