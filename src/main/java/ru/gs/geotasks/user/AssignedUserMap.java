/*
 * Shows a map with two pins, one for a user and one for an issue, whose coordinates arrive as four
 * double extras written by getIntent. onCreate places both markers and first centres on the user
 * at a fixed zoom. Once the map has loaded, it animates to a view that fits both points. Tapping a
 * marker zooms onto it, and the base class's camera, polygon and bound hooks are answered with
 * false or null.
 */
package ru.gs.geotasks.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.MapActivity;

public class AssignedUserMap extends MapActivity {

    public static final String USER_LAT = "user_lat";
    public static final String USER_LON = "user_lon";
    public static final String ISSUE_LAT = "issue_lat";
    public static final String ISSUE_LON = "issue_lon";
    /**
     * Zoom level for the first camera move; onMarkerClick repeats the same value 14 as a literal.
     */
    private final int ZOOM = 14;

    public static Intent getIntent(Context context, double userLat, double userLon, double issueLat, double issueLon) {
        Intent intent = new Intent(context, AssignedUserMap.class);
        intent.putExtra(USER_LAT, userLat);
        intent.putExtra(USER_LON, userLon);
        intent.putExtra(ISSUE_LAT, issueLat);
        intent.putExtra(ISSUE_LON, issueLon);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All the setup below needs the map from the superclass; if mMap is still null after
        // super.onCreate, the screen gets no markers and no camera moves.
        if (mMap != null) {
            // A missing extra defaults to 0, so an absent coordinate places its pin at latitude or
            // longitude 0.
            LatLng userPosition = new LatLng(getIntent().getDoubleExtra(USER_LAT, 0), getIntent().getDoubleExtra(USER_LON, 0));
            final LatLng issuePosition = new LatLng(getIntent().getDoubleExtra(ISSUE_LAT, 0), getIntent().getDoubleExtra(ISSUE_LON, 0));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, ZOOM));

            mMap.addMarker(new MarkerOptions().position(issuePosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_task_blue_pressed)));
            mMap.addMarker(new MarkerOptions().position(userPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user_blue_pressed)));

            // Bounds-based camera updates need a laid-out map, so fitting both pins waits until
            // the map reports it has loaded; the 100 is padding in pixels around the two points.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(issuePosition).include(userPosition)
                            .build(), 100));
                }
            });

            // The my-location layer is turned on only when the app's location permission check
            // passes.
            if (ApplicationPermission.LocationPermission.isAllowed())
                mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map's default marker handling does not run.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14));
        return true;
    }

    /**
     * The camera here is set up in onCreate, so this hook and the ones below return false or null.
     */
    @Override
    public boolean needSetUpMapCamera() {
        return false;
    }

    @Override
    public boolean needDrawPolygon() {
        return false;
    }

    @Override
    public LatLng getFirstBoundCoordinate() {
        return null;
    }

    @Override
    public LatLng getSecondBoundCoordinate() {
        return null;
    }


}
