/*
 * Read-only custom-field section. Rows are title and body text views added to an inner container
 * that already exists in the parent layout, and only filled fields are shown. The denied state
 * hides the whole section. initView returns null because it adds no view of its own.
 */
package ru.gs.geotasks.issue.fieldblocks.customfields;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Set;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.tables.JCustomField;

public class CustomFieldsBrowseView extends CustomFieldsAbstractView {

    public CustomFieldsBrowseView(IssueFieldsManagerBrowse frameFieldsListener) {
        super(frameFieldsListener);
    }

    @Override
    public View initView(Context context, ViewGroup parent) {
        mContext = context;
        // Both containers must already be in the parent's layout, and updateState fills
        // mInnerGroupContainer.
        mGroupContainer = (ViewGroup)parent.findViewById(R.id.issue_custom_fields_browse_container);
        mInnerGroupContainer = (ViewGroup)parent.findViewById(R.id.inner_container);

        return null;
    }

    @Override
    protected void insertStringField(final JCustomField currentCustomField, String value, boolean insertToBeginning) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.title_body_text_view, mInnerGroupContainer, false);
        TextView body = (TextView) view.findViewById(R.id.body);
        TextView title = (TextView) view.findViewById(gs.geo4.me.R.id.title);
        // The row layout's trailing image is hidden because browse rows have no action.
        view.findViewById(R.id.right_image_view).setVisibility(View.GONE);
        title.setText(currentCustomField.getName());
        // getDimension returns pixels, hence COMPLEX_UNIT_PX for both text sizes.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.user_title_size));
        body.setText(value);
        title.setTextColor(parentManager.getParentActivity().getResources().getColor(R.color.item_date_color));
        body.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.user_name_size));
        body.setTextIsSelectable(true);
        // A value of a field deleted on the server is still shown, but struck through.
        if (currentCustomField.isDeleted()) {
            body.setPaintFlags(body.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (insertToBeginning) {
            mInnerGroupContainer.addView(view, 0);
        } else {
            mInnerGroupContainer.addView(view);
        }
    }

    @Override
    public boolean haveHeader() {
        return false;
    }

    @Override
    protected boolean needAddNotFilledFields() {
        return false;
    }

    /**
     * No lock exists in browse rows, so this and setUiStateAllowed do nothing.
     */
    @Override
    public void setOnLockClickListener(View.OnClickListener listener) {
    }

    @Override
    public void setUiStateAllowed(Set<String> capabilityIDs){
    }

    @Override
    public void setUiStateDenied(Set<String> capabilityIDs) {
        // Hides the outer container, so the section's title goes with the rows. Used when there is
        // nothing to show or the values cannot be labelled.
        mGroupContainer.setVisibility(View.GONE);
    }
}
