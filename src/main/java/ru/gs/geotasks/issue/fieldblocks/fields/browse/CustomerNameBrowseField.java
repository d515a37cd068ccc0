/*
 * Shows the issue's customer as a clickable card inside the browse customer container. The body
 * holds the customer name, and the title holds the customer label plus the customer phone when one
 * is known. TitleBodyTextField builds the views, and INIT_DATA fills them and also attaches the
 * click handler that opens the customer screen. It contributes nothing to the change list.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.customers.CustomerActivity;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.TitleBodyTextField;

public class CustomerNameBrowseField extends TitleBodyTextField {

    public CustomerNameBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // The field is placed in the nested customer container rather than in the container it is
        // given, so the layout must include that child.
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.browse_customer_container);
        return super.initView(context, groupContainer);
    }

    @Override
    protected void tuneViews() {
        rightImageView.setImageResource(R.drawable.ic_arrow_right);
        // Single-line title and body keep long names and phone suffixes on one line each.
        titleTextView.setSingleLine(true);
        bodyTextView.setSingleLine(true);
    }

    @Override
    public String getFieldName(Resources res) {
        return res.getString(R.string.customer);
    }

    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources res) {
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            bodyTextView.setText(getIssue().getCustomer().getName());
            // The listener is attached here rather than in initView, so the card is not clickable
            // until INIT_DATA has been delivered.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The issue is read at click time, and nothing happens until it is completely
                    // downloaded.
                    if (getIssue().isCompletelyDownloaded) {
                        parentManager.getParentActivity().startActivity(
                                CustomerActivity.getIntent(
                                        parentManager.getParentActivity(),
                                        getIssue().getCustomer().getId(),
                                        getIssue().getCustomer().getName(),
                                        false, false)
                        );
                    }
                }
            });
            // With a phone of "123" the title becomes the customer label followed by ", 123"; with
            // no phone only the label is shown.
            String customerPhone = getIssue().getCustomerPhone() != null ? ", " + getIssue().getCustomerPhone() : "";
            titleTextView.setText(context.getString(R.string.customer) + customerPhone);
        }
    }
}
