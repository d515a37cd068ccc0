/*
 * Map fragment for issue points that skips the saved camera target and centres on the first marker
 * instead, turns on the my-location layer when permitted, and opens a marker's info window when it
 * is clicked.
 */
package ru.gs.geotasks.map.map_fragments;

import com.google.android.gms.maps.CameraUpdateFactory;

import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.tables.JIssuePoint;

public class OneMarkerBrowseMapFragment extends BaseMapFragment<JIssuePoint> {

    @Override
    protected void setUpMap() {
        super.setUpMap();
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));

        }
    }

    @Override
    protected boolean needSetUpCameraTarget() {
        return false;
    }

    @Override
    protected void installMarkers(List<JIssuePoint> markersData) {
        super.installMarkers(markersData);
        if (!markersData.isEmpty()) {
            // Uses the position from the host's getMarkerOptions and the first item's own zoom
            // level.
            getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(baseFragmentInteraction.getMarkerOptions(markersData.get(0)).getPosition(), markersData.get(0).getZoom())));
        }
    }

    @Override
    public void onClusterMarkerClick(JIssuePoint point) {
        getMarkerByItem(point).showInfoWindow();
    }
}
