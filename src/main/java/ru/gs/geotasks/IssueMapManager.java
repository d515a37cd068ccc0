/*
 * Connects a Google map on the issue screen to the issue's single point. Once setMap registers
 * this object, map and marker clicks open a point-picking activity under request code 300 when
 * editing is permitted, or show a lock dialog when it is not. The host must pass its
 * onActivityResult calls to this class for the chosen point to return. Each point is reported to
 * the interaction at once, and a reverse geocode run in the background may report it again with an
 * address.
 */
package ru.gs.geotasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.SpannedString;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import ru.gs.geotasks.issue.IssueMapActivity;
import ru.gs.geotasks.issue.edit.IssueEditActivity;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;

/**
 * Обработка карты в активити задачи
 */
public class IssueMapManager implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, BasePoint.ReverseGeocodeCallback {

    private GoogleMap mMap;

    private IssueEditActivity mIssueActivity;
    private IssueMapManagerInteraction managerInteraction;

    public IssueMapManager(IssueMapManagerInteraction managerInteraction, IssueEditActivity issueActivity) {
        this.managerInteraction = managerInteraction;
        mIssueActivity = issueActivity;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mIssueActivity.canEditIssue()) {
            if(managerInteraction.checkPermissionForPointEditing()) {
                openMarkerEditor();
            }else {
                // Point editing is locked: the title puts the issue-point label into the
                // field_not_edit format string, and the message is the lock text from the
                // interaction.
                AlertDialog.Builder builder = new AlertDialog.Builder(mIssueActivity, R.style.AlertDialogStyle);
                builder.setTitle(
                                                  String.format(
                                                  mIssueActivity.getString(R.string.field_not_edit),
                                                  mIssueActivity.getString(R.string.issue_point)))
                          .setMessage(managerInteraction.getLockMessage());
                builder.setCancelable(true);
                builder.create().show();
            }
        }else{
            // When canEditIssue is false, only the wait message is shown and no permission check
            // runs.
            mIssueActivity.showWaitMessage();
        }
    }

    public void openMarkerEditor() {
        // The picker starts only after the issue has completely downloaded; otherwise a short
        // toast asks the user to wait.
        if(managerInteraction.isIssueCompletelyDownloaded()) {
            Intent intent;
            if(managerInteraction.getIssuePoint() != null) {
                intent = MapWithSeveralPointsActivity.getIntent(IssueMapActivity.class, managerInteraction.getIssuePoint().getLatLng(),
                                                                managerInteraction.getIssuePoint().getAddress(),
                                                                managerInteraction.getIssuePoint().getZoom(), true);
            }else{
                intent = MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, true);
            }
            // This request code has to match the check in onActivityResult, or the picked point is
            // dropped.
            mIssueActivity.startActivityForResult(intent, 300);
        }else{
            Toast.makeText(mIssueActivity, mIssueActivity.getString(R.string.wait_until_loading_finished),
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picker results are stored here. setPoint updates only pointCoordinates, because its
     * parameters hide the other two fields. onReverseGeocodeComplete reads pointCoordinates.
     */
    LatLng pointCoordinates;
    String address;
    Integer zoom;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            address = data.getStringExtra("marker_title");
            pointCoordinates = data.getParcelableExtra("marker_lat_lng");
            // A result without a zoom extra gives 0.
            zoom = data.getIntExtra("marker_zoom", 0);

            // No geocoding on this path: the picker's title is used as the address, even when it
            // is null.
            setPoint(pointCoordinates, address, zoom, false);
        }

    }

    public void setPoint(LatLng coordinates, String address, Integer zoom, boolean reverseGeocode) {
        pointCoordinates = coordinates;
        // Geocoding starts only when it is asked for and no address is known. The progress dialog
        // stays open until onReverseGeocodeComplete closes it.
        if(address == null && reverseGeocode) {
            ProgressDialogFragment.showProgressDialog(mIssueActivity.getSupportFragmentManager(),
                                                      mIssueActivity.getString(R.string.address_determination));
            new BasePoint.ReverseGeocodeExecutor(this, coordinates, mIssueActivity).execute();
        }

        // The point is reported before any geocode answer arrives. Coordinates with a null address
        // produce a point with no address; null is reported only when both are null.
        if(address == null && coordinates == null) {
            managerInteraction.onMapPointSet(null);
        }else {
            managerInteraction.onMapPointSet(new JIssuePoint(coordinates, address, zoom));
        }
    }

    @Override
    public void onReverseGeocodeComplete(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> geocodeAnswer) {
        ProgressDialogFragment.closeProgressDialogSuccessfully(mIssueActivity.getSupportFragmentManager());

        // Only the first answer is used, and the point is reported again without a zoom. On a null
        // or empty answer the dialog still closes, and the point reported earlier stays as it was.
        if (geocodeAnswer != null && !geocodeAnswer.isEmpty()) {
            address = geocodeAnswer.get(0).toString();
            BasePoint.ReverseGeocodeExecutor.showStandardCallbackToast(mIssueActivity,
                                                     address,
                                                     true);
            managerInteraction.onMapPointSet(new JIssuePoint(pointCoordinates, address));
        }
    }

    public void setMap(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker click, unlike a map click, skips the canEditIssue check.
        if(managerInteraction.checkPermissionForPointEditing()) {
            openMarkerEditor();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mIssueActivity, R.style.AlertDialogStyle);
            builder.setTitle(
                                             String.format(
                                             mIssueActivity.getString(R.string.field_not_edit),
                                             mIssueActivity.getString(R.string.issue_point)))
                   .setMessage(managerInteraction.getLockMessage());
            builder.setCancelable(true);
            builder.create().show();
        }
        // Returning true consumes the click, so the map's default marker behaviour does not run.
        return true;
    }

    public interface IssueMapManagerInteraction {
        void onMapPointSet(JIssuePoint issuePoint);

        JIssuePoint getIssuePoint();

        boolean checkPermissionForPointEditing();

        SpannedString getLockMessage();

        boolean isIssueCompletelyDownloaded();
    }
}
