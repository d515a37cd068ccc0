/*
 * Shows a Google Map and, once the map is ready, optionally outlines and zooms to a rectangle
 * whose two opposite corners a subclass provides. The map arrives asynchronously from the layout's
 * SupportMapFragment. Until then, and for good when Play Services are unavailable, mMap is null,
 * so subclasses must check it before use. The four abstract methods are called only after the map
 * is ready.
 */
package ru.gs.geotasks.map;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.DeepNavigationActivity;
import ru.gs.geotasks.utils.GPlayServicesUtil;

/**
 * Full-screen map. Subclasses name two corners of an area; the camera can be fitted to that area
 * and its outline drawn. mMap stays null when Play Services are missing.
 */
public abstract class MapActivity extends DeepNavigationActivity implements GoogleMap.OnMarkerClickListener {

    /**
     * Space in pixels kept between the area's bounds and the map's edges.
     */
    private static final int BOUNDS_PADDING = 50;

    protected GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_activity);
        setUpDrawer(false);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // Without Play Services nothing is requested and the screen shows no usable map.
        if (mMap == null && GPlayServicesUtil.checkIfGServicesAvailable(this)) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_activity_map);
            if (mapFragment != null)
                mapFragment.getMapAsync(this::setUpMap);
        }
    }

    private void setUpMap(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        LatLng firstCorner = getFirstBoundCoordinate();
        LatLng secondCorner = getSecondBoundCoordinate();
        // Both corners are needed; if either is null, neither the outline nor the camera fit
        // happens.
        if (firstCorner != null && secondCorner != null) {
            // With corners (10,20) and (30,40), the line runs (10,20), (10,40), (30,40), (30,20)
            // and back to (10,20). The other two corners of the rectangle come from swapping
            // latitude and longitude between the given ones.
            if (needDrawPolygon()) {
                // The area's outline, closed back on its first corner.
                mMap.addPolyline(new PolylineOptions()
                        .add(firstCorner)
                        .add(new LatLng(firstCorner.latitude, secondCorner.longitude))
                        .add(secondCorner)
                        .add(new LatLng(secondCorner.latitude, firstCorner.longitude))
                        .add(firstCorner)
                        .color(ContextCompat.getColor(this, R.color.blue_normal))
                        .width(6));
            }
            if (needSetUpMapCamera()) {
                // Bounds need the map's size, which is known only once the map has loaded.
                LatLngBounds bounds = LatLngBounds.builder().include(firstCorner).include(secondCorner).build();
                mMap.setOnMapLoadedCallback(() -> mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, BOUNDS_PADDING)));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker handling: it centers on the marker and
        // shows its info window.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The screen is closed directly, so a content fragment is not asked first, unlike the
            // back handling of DeepNavigationActivity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract boolean needSetUpMapCamera();

    public abstract boolean needDrawPolygon();

    public abstract LatLng getFirstBoundCoordinate();

    public abstract LatLng getSecondBoundCoordinate();
}
