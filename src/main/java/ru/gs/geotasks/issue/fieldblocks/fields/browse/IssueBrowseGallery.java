/*
 * Shows the issue's attached media in a gallery placed in the gallery, description and address
 * container. It refills the gallery each time a local broadcast with the action "media_info"
 * arrives. The receiver is registered on INIT_DATA and unregistered on MEDIA_LOADED or
 * VIEW_DESTROYED, so refills happen only between those clauses; every clause is then passed on to
 * GalleryFieldBase. The adapter starts empty, and fillContainer hides the whole gallery when the
 * issue has no files.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapter;
import ru.gs.geotasks.issue.fieldblocks.templates.GalleryFieldBase;

public class IssueBrowseGallery extends GalleryFieldBase {

    private MediaAdapter adapter;
    /**
     * A single receiver instance is kept so that the object unregistered is the same one that was
     * registered.
     */
    private MediaDownloadProgressInfoReceiver mMediaDownloadProgressInfoReceiver = new MediaDownloadProgressInfoReceiver();

    public IssueBrowseGallery(IssueFieldsManagerBrowse issueFieldsManagerEdit) {
        super(issueFieldsManagerEdit);
    }

    @Override
    protected ViewGroup getCurrentViewGroup(ViewGroup viewGroup) {
        return (ViewGroup) viewGroup.findViewById(R.id.issue_gallery_description_address_container);
    }

    @Override
    public void initAdapter() {
        // Created with an empty list; the files arrive later through fillContainer.
        adapter = new MediaAdapter(issueFieldsManager.getParentActivity(),
                new ArrayList<>()
        );
    }


    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            // Registered on the application-wide local broadcast manager, so it stays registered
            // until one of the unregister clauses arrives.
            LocalBroadcastManager.getInstance(MyApp.getInstance()).registerReceiver(
                    mMediaDownloadProgressInfoReceiver,
                    new IntentFilter("media_info")
            );

        } else if (updateClause == UpdateClause.MEDIA_LOADED || updateClause == UpdateClause.VIEW_DESTROYED) {
            LocalBroadcastManager.getInstance(MyApp.getInstance()).unregisterReceiver(mMediaDownloadProgressInfoReceiver);
        }
        // The base handling runs after the receiver bookkeeping for every clause, including
        // clauses this class does not handle.
        super.updateState(updateClause);

    }

    @Override
    public MediaAdapter getAdapter() {
        return adapter;
    }

    @Override
    public String getFieldName(Resources res) {
        return null;
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        View view = super.initView(context, viewContainer);
        // we do not set visibility in updateState
        headerInGallery.setVisibility(View.GONE);
        // The divider is hidden together with the header, once, right after the base view is
        // built.
        divider.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void fillContainer(EditableIssue issue) {
        // The gallery is shown only when the files list is non-null and has at least one entry; a
        // null or empty list hides the whole view.
        if (issue.getFiles() != null && (issue.getFiles() == null || !issue.getFiles().isEmpty())) {
            wholeView.setVisibility(View.VISIBLE);
            // The adapter's addAll replaces what is there, so each broadcast refill shows the
            // list once.
            getAdapter().addAll(issue.getFiles());
        } else {
            wholeView.setVisibility(View.GONE);
        }


    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup groupContainer) {
        return inflater.inflate(R.layout.browse_gallery_resource, groupContainer, false);
    }


    public class MediaDownloadProgressInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every matching broadcast while registered, and reads the manager's current
            // issue each time.
            fillContainer(issueFieldsManager.getIssue());
        }
    }
}
