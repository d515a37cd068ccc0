/*
 * Shows a read-only date on a white card. The subclass supplies the title text and the timestamp,
 * and on INIT_DATA the body gets the formatted date and time, or is cleared when there is no
 * timestamp. It reports no field name and adds no changes, so it only displays data.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.utils.DateFormatter;

public abstract class BaseDateBrowseField extends TitleBodyTextField {

    public BaseDateBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    protected void tuneViews() {
        container.setCardBackgroundColor(ContextCompat.getColor(parentManager.getParentActivity(), R.color.white));
        rightImageView.setVisibility(View.GONE);
        titleTextView.setText(getTextForTitle());
        bodyTextView.setSingleLine(true);
        // The cast holds only when the parent given to initView is a LinearLayout, since inflating
        // with a parent gives layout params of the parent's type. Weight 1 lets the card share the
        // row with other weighted siblings.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.weight = 1;
        container.setLayoutParams(params);
    }

    @Override
    public String getFieldName(Resources resources) {
        return null;
    }

    @Override
    public void putChanges(List<ModifiedField> list, Resources resources) {
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            if (getDateInMillis() != null) {
                bodyTextView.setText(DateFormatter.getFormattedDateTime(getDateInMillis()));
            } else {
                bodyTextView.setText("");
            }
        }
    }

    public abstract Long getDateInMillis();
    public abstract String getTextForTitle();
}
