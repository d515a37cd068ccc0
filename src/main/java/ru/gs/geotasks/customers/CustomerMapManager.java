/*
 * setMap makes this object the map's click and marker listener. Taps open
 * MapWithSeveralPointsActivity, on the customer's current point or empty in edit mode. The host
 * activity must pass onActivityResult on to this object, where a picked point goes through
 * setPoint to onMapPointSet. setPoint can also start reverse geocoding; its callback reports the
 * point again with the address found. mPointCoordinates carries the coordinates from setPoint to
 * that callback.
 */
package ru.gs.geotasks.customers;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.IssueMapActivity;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;

/**
 * The map of the customer screen: shows the customer's point and, when the screen edits or
 * creates the customer, lets the user set it on the map picker.
 */
public class CustomerMapManager implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, BasePoint.ReverseGeocodeCallback {

    private GoogleMap mMap;
    private FragmentActivity mActivity;
    private CustomerMapManagerInteraction mManagerInteraction;
    /**
     * Controls three things: whether map taps open the picker, whether the picker can edit, and
     * whether its result is accepted.
     */
    private boolean mEditable;

    /**
     * If setPoint runs again before geocoding answers, the address found is paired with these
     * newer coordinates.
     */
    private LatLng mPointCoordinates;

    public CustomerMapManager(FragmentActivity activity, CustomerMapManagerInteraction managerInteraction, boolean editable) {
        mActivity = activity;
        mManagerInteraction = managerInteraction;
        mEditable = editable;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // On a read-only screen empty map taps do nothing, while a marker tap still opens the
        // picker to view the point.
        if (mEditable) {
            openMarkerEditor();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        openMarkerEditor();
        // consumed, so the map does not run its own marker behaviour
        return true;
    }

    /**
     * Opens the map picker on the customer's point; without the edit mode it only shows the
     * point. The result comes back to the activity with request code 300.
     */
    public void openMarkerEditor() {
        JIssuePoint point = mManagerInteraction.getCustomerPoints();
        Intent intent;
        if (point != null && point.getLatLng() != null) {
            intent = MapWithSeveralPointsActivity.getIntent(IssueMapActivity.class, point.getLatLng(), point.getAddress(),
                    point.getZoom(), mEditable);
        } else if (mEditable) {
            // The picker starts without a point, so the user places one.
            intent = MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, true);
        } else {
            // A read-only screen with no coordinates only shows a toast, and nothing is opened.
            Toast.makeText(mActivity, mActivity.getString(R.string.customer_has_not_location_at_server), Toast.LENGTH_SHORT).show();
            return;
        }
        // Started from the activity, so the result reaches the activity's onActivityResult first.
        mActivity.startActivityForResult(intent, MapWithSeveralPointsActivity.REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored on a read-only screen, even when they come back with RESULT_OK.
        if (requestCode == MapWithSeveralPointsActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK && mEditable) {
            LatLng coordinates = data.getParcelableExtra(MapWithSeveralPointsActivity.MARKER_LAT_LNG_LIST);
            String address = data.getStringExtra(MapWithSeveralPointsActivity.MARKER_TITLE_LIST);
            // Defaults to zoom 0 when the picker sends none.
            int zoom = data.getIntExtra(MapWithSeveralPointsActivity.MARKER_ZOOM_LIST, 0);
            // the picker gives the address itself
            setPoint(coordinates, address, zoom, false);
        }
    }

    /**
     * Reports the point at once; with reverseGeocode and no address the address is looked up and
     * the point is reported again with it.
     */
    public void setPoint(LatLng coordinates, String address, int zoom, boolean reverseGeocode) {
        mPointCoordinates = coordinates;
        // Geocoding starts only when it is requested, the address is missing and coordinates
        // exist.
        if (address == null && reverseGeocode && coordinates != null) {
            ProgressDialogFragment.showProgressDialog(mActivity.getSupportFragmentManager(),
                    mActivity.getString(R.string.address_determination));
            new BasePoint.ReverseGeocodeExecutor(this, coordinates, mActivity).execute();
        }
        // The point is reported at once even while geocoding runs. For example, coordinates with a
        // null address and reverseGeocode true first send a point without an address, then a
        // second point from onReverseGeocodeComplete. Null coordinates with a null address report
        // null.
        if (address == null && coordinates == null) {
            mManagerInteraction.onMapPointSet(null);
        } else {
            mManagerInteraction.onMapPointSet(new JIssuePoint(coordinates, address, zoom));
        }
    }

    @Override
    public void onReverseGeocodeComplete(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> geocodeAnswer) {
        // The dialog closes whatever the answer; an empty or null answer leaves the earlier point,
        // without an address, as the last one reported.
        ProgressDialogFragment.closeProgressDialogSuccessfully(mActivity.getSupportFragmentManager());
        if (geocodeAnswer != null && !geocodeAnswer.isEmpty()) {
            // Only the first answer is used, converted with its toString.
            String address = geocodeAnswer.get(0).toString();
            BasePoint.ReverseGeocodeExecutor.showStandardCallbackToast(mActivity, address, true);
            mManagerInteraction.onMapPointSet(new JIssuePoint(mPointCoordinates, address));
        }
    }

    /**
     * Until this is called no tap reaches this object, so openMarkerEditor can only be called
     * directly.
     */
    public void setMap(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
    }

    public interface CustomerMapManagerInteraction {
        void onMapPointSet(JIssuePoint issuePoint);

        JIssuePoint getCustomerPoints();
    }
}
