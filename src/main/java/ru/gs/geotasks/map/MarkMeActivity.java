/*
 * Map screen where the user confirms their current location. onCreate binds the map fragment,
 * centers it through setUpMap, installs a custom action bar with done and cancel buttons, and adds
 * a locate-to-me button. Done saves the app's last known location through TrackerManager for the
 * current sender, starts sending points and closes the screen. Cancel just closes it. The camera
 * target is stored on pause.
 */
package ru.gs.geotasks.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.utils.CustomActionBarInstaller;
import ru.gs.draralor.tracker.TrackerManager;

public class MarkMeActivity extends BaseActivity {
    FrameLayout container;
    SupportMapFragment mapFragment;

    /**
     * Zoom level for both the initial centering on a last known fix and the locate-to-me
     * animation.
     */
    final int ZOOM = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_me_activity);
        container = (FrameLayout) findViewById(R.id.mark_me_container);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        setUpMap();
        if (getSupportActionBar() != null) {
            CustomActionBarInstaller.installCustomActionBar(
                    getSupportActionBar(),
                    getDoneBtnOnClickListener(),
                    getCancelBtnOnClickListener(),
                    getString(R.string.done),
                    getString(R.string.cancel)
            );
        }

        initializeLocateToMeBtn();
    }

    private void initializeLocateToMeBtn() {
        // The button is inflated into the frame container, standing in for the built-in
        // my-location button that setUpMap disables.
        View view = getLayoutInflater().inflate(R.layout.locate_to_me_image_btn, container, false);
        container.addView(view);
        findViewById(R.id.locate_to_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment.getMapAsync(googleMap -> {
                    if (googleMap != null) {
                        if (ApplicationPermission.LocationPermission.isAllowed()) {
                            // getMyLocation is null while the my-location layer has no fix, so the
                            // user gets a toast instead of a camera move.
                            if (googleMap.getMyLocation() == null) {
                                Toast.makeText(MarkMeActivity.this, getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
                            } else {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(),
                                        googleMap.getMyLocation().getLongitude()), ZOOM));
                            }
                        } else {
                            // Without permission, the button asks for it with no rationale. On
                            // success, setUpMap runs again, which now enables the location layer
                            // and recenters the camera.
                            invokeWithPermissions(new PermissionCallbackObject() {
                                @Override
                                public ApplicationPermission getNeedingPermission() {
                                    return ApplicationPermission.LocationPermission;
                                }

                                @Override
                                public void permissionSuccessCallback() {
                                    setUpMap();
                                }
                            }, RationaleType.NoRationale);
                        }

                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        if (mapFragment != null) {
            // Stores the current camera target through MyApp whenever the screen is paused.
            mapFragment.getMapAsync(googleMap -> MyApp.saveMapCameraTarget(googleMap));
        }
        super.onPause();
    }

    private void setUpMap() {
        mapFragment.getMapAsync(googleMap -> {
            // Hides the built-in location button; the custom locate_to_me button takes its place.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Without location permission, the camera is left untouched and the location layer
            // stays off.
            if (ApplicationPermission.LocationPermission.isAllowed()) {
                googleMap.setMyLocationEnabled(true);
                LocationManager locationManager = (LocationManager) getSystemService(
                        Context.LOCATION_SERVICE);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // GPS is weighed only when a network fix exists. Example: a network fix at time
                // 1000 and a GPS fix at 2000 center on GPS; equal times or no GPS fix center on
                // the network fix.
                if (networkLocation != null){
                    if(gpsLocation != null && gpsLocation.getTime() > networkLocation.getTime()){
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsLocation.getLatitude(),
                                gpsLocation.getLongitude()), ZOOM));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(networkLocation.getLatitude(),
                                networkLocation.getLongitude()), ZOOM));
                    }
                } else {
                    // With no network fix, even an existing GPS fix is skipped. The stored camera
                    // position and zoom are used instead, falling back to latitude and longitude
                    // 0,0 when no position is stored.
                    LatLng position = MyApp.getMapCameraPositionFromPreferences();
                    float zoom = MyApp.getMapCameraZoom();
                    if (position == null){
                        position = new LatLng(0,0);
                    }
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
                }
            }
        });

    }

    private View.OnClickListener getDoneBtnOnClickListener() {
        return v -> mapFragment.getMapAsync(googleMap -> {
            // The location comes from MyApp rather than from the map layer; the map instance
            // passed in is not used here.
            Location myLocation = MyApp.getLastKnownLocation();
            if (ApplicationPermission.LocationPermission.isAllowed() && myLocation != null) {
                // The point is saved first, then sending starts for the same sender id, and only
                // then does the screen close.
                TrackerManager.saveLocation(myLocation, MyApp.getTrackingManager().getCurrentSenderId());
                TrackerManager.startPointsSending(MyApp.getTrackingManager().getCurrentSenderId());
                finish();
            } else {
                Toast.makeText(this, getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private View.OnClickListener getCancelBtnOnClickListener() {
        return v -> finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown; the action bar carries the
        // custom done and cancel buttons instead.
        return false;
    }
}
