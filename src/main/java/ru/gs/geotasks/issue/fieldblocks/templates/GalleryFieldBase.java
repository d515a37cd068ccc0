/*
 * Shows the issue's media files in a grid. The constructor has the subclass create its adapter,
 * and initView inflates the subclass's root view into the group it picks and binds the grid to
 * that adapter. updateState runs two phases: INIT_DATA resets the adapter for the current issue
 * and gives it a new MediaManager, and MEDIA_LOADED fills it with the issue's files and enables
 * the title. It adds no changes on save.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.fields.IssueFieldsManagerBase;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapter;
import ru.gs.geotasks.issue.fieldblocks.media.MediaManager;

public abstract class GalleryFieldBase implements IFieldBase {

    protected RelativeLayout headerInGallery;
    protected IssueFieldsManagerBase issueFieldsManager;
    protected MediaManager mediaManager;
    protected ViewGroup groupContainer;
    protected View wholeView;
    protected TextView title;
    protected View divider;
    protected GridView newGalleryGridView;

    public GalleryFieldBase(IssueFieldsManagerBase issueFieldsManager) {

        this.issueFieldsManager = issueFieldsManager;
        // initAdapter runs inside this constructor, before any subclass field initializers or
        // subclass constructor body, so it cannot rely on fields the subclass sets there.
        initAdapter();
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        groupContainer = getCurrentViewGroup(viewContainer);
        LayoutInflater inflater = LayoutInflater.from(context);
        wholeView = getRootView(inflater, groupContainer);
        title = (TextView) wholeView.findViewById(R.id.new_gallery_title);
        newGalleryGridView = (GridView) wholeView.findViewById(R.id.new_gallery_grid_view);
        newGalleryGridView.setFocusable(false);
        headerInGallery = (RelativeLayout) wholeView.findViewById(R.id.header_in_gallery);
        divider = wholeView.findViewById(R.id.divider);
        newGalleryGridView.setAdapter(getAdapter());
        // The root is attached to the group chosen by getCurrentViewGroup, not necessarily to
        // viewContainer itself.
        groupContainer.addView(wholeView);
        return wholeView;
    }

    protected abstract void initAdapter();

    protected abstract ViewGroup getCurrentViewGroup(ViewGroup viewContainer);

    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void updateState(UpdateClause updateClause) {

        if (updateClause == UpdateClause.INIT_DATA) {
            // Marks files as not yet downloaded, then binds the adapter to the current issue id
            // and to a MediaManager built for that id. getIssue() must be non-null here and in
            // MEDIA_LOADED.
            getAdapter().setFilesDownloaded(false);
            getAdapter().notifyDataSetChanged();
            getAdapter().setIssueId(issueFieldsManager.getIssue().getIssueId());
            mediaManager = new MediaManager(issueFieldsManager.getParentActivity(), issueFieldsManager.getIssue().getIssueId());
            getAdapter().setMediaManager(mediaManager);
        }

        if (updateClause == UpdateClause.MEDIA_LOADED) {
            fillContainer(issueFieldsManager.getIssue());
            getAdapter().setFilesDownloaded(true);
            getAdapter().notifyDataSetChanged();
            title.setEnabled(true);
        }

    }

    protected abstract MediaAdapter getAdapter();

    @Override
    public void putChanges(List<ModifiedField> list, Resources resources) {
    }

    /**
     * Makes the gallery visible whatever the file list holds, then hands all of the issue's files
     * to the adapter.
     */
    protected void fillContainer(EditableIssue issue) {
        wholeView.setVisibility(View.VISIBLE);
        // addAll replaces the adapter's files, so a repeated MEDIA_LOADED shows them once.
        getAdapter().addAll(issue.getFiles());
    }
}
