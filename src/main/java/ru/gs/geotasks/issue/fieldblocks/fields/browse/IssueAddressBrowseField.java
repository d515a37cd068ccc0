/*
 * Shows the issue's address in a view inflated into the gallery, description and address
 * container, and opens a map screen at the issue's point when tapped. It holds only the browse
 * manager and reads the issue through it each time, so it sees whatever issue the manager
 * currently has. initView must run before updateState, which sets the address text and the click
 * handler on INIT_DATA. The field reports no name and no changes.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.IssueMapActivity;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;

public class IssueAddressBrowseField implements IFieldBase {

    protected IssueFieldsManagerBrowse parentManager;
    // clickable root of the address view
    protected View container;
    protected TextView bodyTextView;

    public IssueAddressBrowseField(IssueFieldsManagerBrowse parentManager) {
        this.parentManager = parentManager;
    }

    /**
     * inflates custom view from .xml file and adds it to the layout
     * @return viewGroup, which will be used to contain custom view
     */
    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // look for the container,
        // where we're going to put the contents of the field
        ViewGroup groupContainer = (ViewGroup) viewContainer.findViewById(R.id.issue_gallery_description_address_container);
        // inflate file for the view of this field
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.issue_browse_address, groupContainer, false);
        // Inflating with attachToRoot false and adding the view afterwards lets the root and body
        // be looked up before the view enters the container.
        container = inflatedView.findViewById(R.id.browse_address_root);
        bodyTextView = (TextView) inflatedView.findViewById(R.id.body);
        groupContainer.addView(inflatedView);
        // Returns the outer container it was given, not the inflated view.
        return viewContainer;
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
            // Any other clause leaves the text and the listener untouched.
            bodyTextView.setText(getIssue().getPoint().address);
            // The point's position, address and zoom are read when the view is tapped, not when
            // the listener is set.
            container.setOnClickListener((view)->{
                // Taps before the issue is completely downloaded do nothing.
                if (getIssue().isCompletelyDownloaded) {
                    parentManager.getParentActivity().startActivity(
                            MapWithSeveralPointsActivity.getIntent(
                                    IssueMapActivity.class,
                                    getIssue().getPoint().getLatLng(),
                                    getIssue().getPoint().address,
                                    getIssue().getPoint().getZoom(),
                                    false)
                    );
                }
            });
        }
    }

    /**
     * Delegates to the manager every time, so it returns null until the manager's issue is set.
     */
    protected EditableIssue getIssue() {
        return parentManager.getIssue();
    }
}
