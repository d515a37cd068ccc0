/*
 * Places a white title-and-body card with no right-hand image in the gallery, description and
 * address container. TitleBodyTextField builds the views, tuneViews restyles them, and updateState
 * fills them on INIT_DATA from the issue's type and text. The field has no name and reports no
 * changes.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.TitleBodyTextField;

/**
 * Shows the issue type as the title and the issue description as the body.
 */
public class IssueDescriptionTypeBrowseField extends TitleBodyTextField {

    public IssueDescriptionTypeBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.issue_gallery_description_address_container);
        View view = super.initView(context, groupContainer);
        return view;
    }

    @Override
    protected void tuneViews() {
        container.setCardBackgroundColor(ContextCompat.getColor(
                parentManager.getParentActivity(), R.color.white)
        );
        // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to keep it from
        // being scaled a second time.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.user_title_size));
        titleTextView.setTextColor(parentManager.getParentActivity().getResources().getColor(R.color.item_date_color));
        // GONE removes the right image from the layout entirely, so it takes no space.
        rightImageView.setVisibility(View.GONE);
    }

    @Override
    public String getFieldName(Resources res) {
        return null;
    }

    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources res) {

    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            titleTextView.setText(getIssue().getType().getName());
            // The text must be non-null here. An empty description shows the no-description string
            // instead and is not made selectable.
            if (!getIssue().getText().isEmpty()) {
                bodyTextView.setText(getIssue().getText());
                // Only a real description becomes selectable, so it can be copied.
                bodyTextView.setTextIsSelectable(true);
            } else {
                bodyTextView.setText(R.string.no_description);
            }
        }
    }

}
