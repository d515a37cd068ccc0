/*
 * Edits the customer phone as a phone-type text field, writing each entered string back to the
 * issue through addStringToIssueField. It loads the stored phone on INIT_DATA and, on the
 * CUSTOMER_CHANGED clause sent by the customer spinner, replaces the text with the new customer's
 * phone. putChanges reports before and after values when a phone is set.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.EditTextFieldEdit;

public class CustomerPhoneFieldEdit extends EditTextFieldEdit {
    public CustomerPhoneFieldEdit(IssueFieldsManagerEdit parentManager, boolean headIsNeeded) {
        super(parentManager, headIsNeeded);
    }

    @Override
    public View initView(Context context, ViewGroup llFieldView) {
        ViewGroup part = (ViewGroup) llFieldView.findViewById(R.id.first_container);
        return super.initView(context, part);
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA)
            editText.setText(getIssue().getCustomerPhone());
        // With no changed customer the issue's current phone is kept; otherwise the customer's
        // phone replaces whatever was typed.
        if (updateClause == UpdateClause.CUSTOMER_CHANGED) {
            String phoneNumber;
            if (getIssue().getChanged().getCustomer() == null) {
                phoneNumber = getIssue().getCustomerPhone();
            } else {
                phoneNumber = getIssue().getChanged().getCustomer().getPhone();
            }
            editText.setText(phoneNumber);
        }
    }

    @Override
    protected void addStringToIssueField(final String s) {
        getIssue().setCustomerPhone(s);
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.customer_phone);
    }

    @Override
    protected void tuneEditText(Context context) {
        editText.setHint(context.getString(R.string.customer_phone_edit));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    @Override
    public String getRequiredCapabilities() {
        // Uses the same capability string as the customer name field.
        return "update_customer_info";
    }

    @Override
    public void putChanges(List<ModifiedField> report, Resources resources) {
        String phoneBefore = null;
        if (getIssue().getOriginal() != null) phoneBefore = getIssue().getOriginal().getCustomerPhone();
        String phoneAfter = getIssue().getChanged().getCustomerPhone();
        ModifiedField field = new ModifiedField(getFieldName(resources));
        if (phoneBefore != null) field.setBefore(phoneBefore);
        // The entry is added only when a phone is set; a null phone adds nothing, while an empty
        // string is still reported.
        if (phoneAfter != null) {
            field.setAfter(phoneAfter);
            report.add(field);
        }
    }
}
