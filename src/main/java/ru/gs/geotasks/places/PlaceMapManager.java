/*
 * Connects a small Google map preview to a separate full-screen map editor where the user picks a
 * place's point. setMap must be called first because it registers this object for map and marker
 * clicks, and both kinds of click open PlaceMapActivity for a result. The host activity must
 * forward onActivityResult here. This class then reads the chosen coordinates and title and
 * reports them through PlaceMapManagerInteraction.onMapPointSet. setPoint may also start a
 * reverse-geocoding task, whose callback closes the progress dialog and reports the same point
 * again with the resolved address.
 */
package ru.gs.geotasks.places;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JGeom;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;

public class PlaceMapManager implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, BasePoint.ReverseGeocodeCallback {

    /**
     * Null until setMap is called.
     */
    private GoogleMap mMap;
    /**
     * Last point passed to setPoint; onReverseGeocodeComplete reuses it so the geocoded address is
     * reported with the same coordinates.
     */
    LatLng pointCoordinates;
    /**
     * Address from the editor result or from reverse geocoding; setPoint checks this field, not
     * its parameter, when deciding whether to geocode.
     */
    String address;
    PlaceMapManagerInteraction managerInteraction;
    private AppCompatActivity mActivity;
    /**
     * When true, the editor may open with no point yet, so the user can choose one.
     */
    boolean isEditMode;

    public PlaceMapManager(PlaceMapManagerInteraction resultGenerator, AppCompatActivity activity, boolean isEditMode) {
        this.managerInteraction = resultGenerator;
        this.mActivity = activity;
        this.isEditMode = isEditMode;
    }

    public void setMap(GoogleMap gMap) {
        this.mMap = gMap;
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        openMarkerEditor();
    }

    /**
     * Does nothing when the host has no point and isEditMode is false, so a read-only screen
     * without a point never opens the editor. With a point, the editor opens on it at the default
     * zoom, titled with the host's address.
     */
    public void openMarkerEditor() {
        if(managerInteraction.getPlacePoint() != null || isEditMode) {
            Intent intent;
            if(managerInteraction.getPlacePoint() != null) {
                intent = MapWithSeveralPointsActivity.getIntent(PlaceMapActivity.class, managerInteraction.getPlacePoint().getLatLng(), managerInteraction.getPlaceAddress(), BaseMapFragment.DEFAULT_ZOOM, isEditMode);
            } else {
                intent = MapWithSeveralPointsActivity.getIntentWithoutPoint(PlaceMapActivity.class, isEditMode);
            }
            // Request code 300 must match the check in onActivityResult; the result goes to the
            // activity, so the host has to pass it on.
            mActivity.startActivityForResult(intent, 300);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        openMarkerEditor();
        // Returning true consumes the click, so the map's default marker handling (camera move,
        // info window) does not run.
        return true;
    }

    /**
     * Other request codes and non-OK results are ignored; if the marker_lat_lng extra is missing,
     * pointCoordinates becomes null and nothing is reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 300) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                pointCoordinates = data.getParcelableExtra("marker_lat_lng");
                address = data.getStringExtra("marker_title");
                if (pointCoordinates != null) {
                    // addressIsNull is false here, so an editor result never starts reverse
                    // geocoding.
                    setPoint(pointCoordinates, address, false);
                }
            }
        }
    }

    /**
     * The host is told at once with the given address; if geocoding runs, it reports a second time
     * later.
     */
    public void setPoint(LatLng coordinates, String address, boolean addressIsNull) {
        pointCoordinates = coordinates;

        if(MyApp.getInstance().isNetworkStateOnline()) {
            // Geocoding needs three things: the device is online, addressIsNull is true and the
            // stored address field is still null.
            if (this.address == null && addressIsNull) {
                ProgressDialogFragment.showProgressDialog(mActivity.getSupportFragmentManager(), mActivity.getString(R.string.address_determination));
                new BasePoint.ReverseGeocodeExecutor(this, coordinates, mActivity).execute();
            }
        }
        managerInteraction.onMapPointSet(new JGeom(coordinates), address);
    }

    @Override
    public void onReverseGeocodeComplete(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> result) {
        // The dialog is closed before the result is checked, so a null or empty lookup still
        // dismisses it and leaves the earlier report in place.
        ProgressDialogFragment.closeProgressDialogSuccessfully(mActivity.getSupportFragmentManager());
        if (result != null && !result.isEmpty()) {
            // Only the first geocoding answer is used.
            this.address = result.get(0).toString();
            BasePoint.ReverseGeocodeExecutor.showStandardCallbackToast(mActivity, address, true);
            managerInteraction.onMapPointSet(new JGeom(pointCoordinates), address);
        }
    }

    /**
     * Implemented by the host, which supplies the current point and address for the editor and
     * receives each new point.
     */
    public interface PlaceMapManagerInteraction {
        void onMapPointSet(JGeom jGeom, String address);
        JGeom getPlacePoint();
        String getPlaceAddress();
    }
}
