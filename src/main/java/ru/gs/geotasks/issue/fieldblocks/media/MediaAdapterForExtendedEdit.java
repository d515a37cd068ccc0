/*
 * Drives a media gallery for an issue that is being edited or created, and adds a trailing
 * add-media tile after the rows the parent adapter supplies. getCount, getItemViewType and getItem
 * shift positions together, so the extra slot is always the last one. Per-row delete and
 * use-location buttons are shown according to create mode and the capability manager of the shared
 * IssueFieldsManagerBase. Choosing a photo's location writes its coordinates into the issue given
 * through setTask, then the reverse-geocode callback fills in the address; both steps notify the
 * manager with MAP_POINT.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.fields.IssueFieldsManagerBase;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssuePoint;

public class MediaAdapterForExtendedEdit extends MediaAdapterForEdit implements BasePoint.ReverseGeocodeCallback {

    /**
     * Button of the add tile; reassigned every time that tile is inflated in getView.
     */
    protected ImageButton mAddPhotoButton;
    /**
     * When true, delete and use-location are offered regardless of capability checks.
     */
    protected boolean mIsCreateMod = false;
    protected boolean mIsAddPhotoButtonVisible = true;
    protected IssueFieldsManagerBase mIssueFieldsManagerBase;

    /**
     * Issue whose point and address are changed; until setTask is called, the add tile's click
     * does nothing.
     */
    protected EditableIssue issue;

    public MediaAdapterForExtendedEdit(final IssueFieldsManagerBase issueFieldsManagerBase, List<JFileInfo> fileInfos, DeleteAction deleteAction) {
        super(issueFieldsManagerBase.getParentActivity(), fileInfos, deleteAction);
        mIssueFieldsManagerBase = issueFieldsManagerBase;
        // The issue id comes from the manager rather than from a constructor parameter.
        issueId = issueFieldsManagerBase.getIssueId();
    }

    public void setTask(EditableIssue task) {
        this.issue = task;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The add tile is inflated afresh on each call and never taken from convertView, so its
        // hidden state and listener always match the current flags.
        if (getItemViewType(position) == 2) {
            View v = layoutInflater.inflate(R.layout.new_gallery_add_item_layout, null);
            mAddPhotoButton = (ImageButton) v.findViewById(R.id.from_gallery);
            if (!mIsAddPhotoButtonVisible) {
                mAddPhotoButton.setVisibility(View.GONE);
            } else {
                mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Adding media needs an issue marked ready for work; otherwise the tap is
                        // silently ignored. While a file is still being processed, a snackbar asks
                        // the user to wait instead of opening the chooser.
                        if (issue != null && issue.issueReasonablyForWork) {
                            if (!isFileInProcess) {
                                mediaManager.addMedia(activity.getString(R.string.add_media), 4);
                            } else
                                Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.wait_until_file_processing_will_finished), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
            return v;
        }
        // Regular rows come from the parent adapter; the checks below then work on the holder and
        // fileInfo fields.
        View view = super.getView(position, convertView, parent);
        if (getItemViewType(position) == 0) {
            // Delete is offered in create mode, or when the capability manager grants the update
            // permission.
            if (mIsCreateMod || mIssueFieldsManagerBase.getCapabilityManager().checkPermissions(new String[]{"update"}))
                holder.delete.setVisibility(View.VISIBLE);
            else
                holder.delete.setVisibility(View.GONE);
            // Use-location needs coordinates readable from the photo file, plus either create mode
            // or the right to change coordinates.
            if (FileInformation.getPhotoCoordinates(fileInfo.getPath()) != null && (mIssueFieldsManagerBase.getCapabilityManager().canChangeCoordinates() || mIsCreateMod))
                holder.useLocation.setVisibility(View.VISIBLE);
            else
                holder.useLocation.setVisibility(View.GONE);
            holder.useLocation.setOnClickListener(setTaskLocation);
        }
        return view;
    }

    View.OnClickListener setTaskLocation = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped button carries its JFileInfo as the view tag; with no tag the tap does
            // nothing.
            final JFileInfo obj = ((JFileInfo) view.getTag());
            if (obj != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
                builder.setMessage(activity.getString(R.string.use_coordinates_question))
                        .setTitle(activity.getString(R.string.confirm_action))
                        .setPositiveButton(activity.getString(R.string.use), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Coordinates are read again at confirm time, so a file that no
                                // longer yields them gives a toast instead of a point.
                                Location photoLocation = FileInformation.getPhotoCoordinates(obj.getPath());
                                if (photoLocation == null) {
                                    Toast.makeText(activity, activity.getString(R.string.coordinates_from_picture_were_not_received), Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                } else {
                                    LatLng location = new LatLng(photoLocation.getLatitude(), photoLocation.getLongitude());
                                    // The point is stored with no address first;
                                    // onReverseGeocodeComplete adds the address when geocoding
                                    // returns, and each step sends its own MAP_POINT update.
                                    issue.setPoint(new JIssuePoint(location, null));

                                    BasePoint.ReverseGeocodeExecutor executor = new BasePoint.ReverseGeocodeExecutor(MediaAdapterForExtendedEdit.this,
                                            location, activity);
                                    executor.execute();

                                    mIssueFieldsManagerBase.notifyHasUpdate(UpdateClause.MAP_POINT);
                                }
                            }
                        });
                builder.setNegativeButton(activity.getString(R.string.no), null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    @Override
    public void onReverseGeocodeComplete(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> points) {
        String pointName = points.get(0).toString();
        issue.setPointAddress(pointName);
        mIssueFieldsManagerBase.notifyHasUpdate(UpdateClause.MAP_POINT);

        BasePoint.ReverseGeocodeExecutor.showStandardCallbackToast(activity, pointName, true);
    }

    public void setCreateMod(boolean mode) {
        mIsCreateMod = mode;
        // Redraws the rows so delete and use-location visibility follow the new mode.
        notifyDataSetChanged();
    }

    public void setAddPhotoButtonVisibility(boolean visibility) {
        mIsAddPhotoButtonVisible = visibility;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra slot for the add tile. Example: three entries from the parent give a count of
        // four, with position 3 as the tile.
        return super.getCount() + 1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is type 2, the add tile; the one before it is type 1 while a file is
        // in process, else type 0. With a count of four, position 3 gives 2, position 2 gives 1
        // during processing and 0 otherwise, and positions 0 and 1 give 0.
        return position == getCount() - 1 ?
                2 :
                position == getCount() - 2 && isFileInProcess ? 1 : 0;
    }

    @Override
    public JFileInfo getItem(int i) {
        // The add tile's slot has no file behind it, so it yields null.
        if (i < getCount() - 1) return items.get(i);
        else return null;
    }
}
