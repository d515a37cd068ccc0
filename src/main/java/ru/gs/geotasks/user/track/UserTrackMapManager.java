/*
 * Drives the Google map shown beside a track points list: it finds or creates the map fragment,
 * configures the map once it is ready, draws point, current-position and finish markers, and keeps
 * the camera and the list selection in step. Most map work goes through getMapAsync, so it runs
 * only after the map is available. Data and list state stay in the parent fragment, reached
 * through UserTrackMapManagerInteraction: map readiness triggers configureRangeBar and
 * prepareDataForViewing, and marker or map clicks report back through setValueForObservable and
 * removeAdapterSelection.
 */
package ru.gs.geotasks.user.track;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.map.tileProviders.DraralorTileProvider;
import ru.gs.geotasks.map.tileProviders.OpenStreetMapTileProvider;
import ru.gs.geotasks.user.BasePoint;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.DateFormatter;

public class UserTrackMapManager implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Square dot bitmap shared by control point markers and the current-position marker.
     */
    private Bitmap mPointOnMapDrawable;
    /**
     * Single marker moved around to show the chosen point; it is set asynchronously by
     * addMarkerShowedInCurrentTime, and showChosenPointOnMap and onMarkerClick depend on it.
     */
    private Marker mMarkerShowedInCurrentTime;
    /**
     * Kept so clicks on the finish marker can be told apart and ignored.
     */
    private Marker mFinishMarker;
    private MapListFragmentForTrack mParentFragment;
    /**
     * Current custom tile layer, or null when a built-in map type is in use.
     */
    private TileOverlay mTileOverlay;
    private SupportMapFragment mMapFragment;

    private UserTrackMapManagerInteraction mManagerInteraction;
    /**
     * Map type names from resources, loaded lazily; their indices 0 to 5 pick the tile source in
     * addTileOverlay.
     */
    private String[] mMapTypes;


    /**
     * The same fragment serves as parent and as callback target, so it implements
     * UserTrackMapManagerInteraction; the dot bitmap is built once here.
     */
    public UserTrackMapManager(MapListFragmentForTrack mapListFragmentForTrack) {
        mManagerInteraction = mapListFragmentForTrack;
        this.mParentFragment = mapListFragmentForTrack;
        mPointOnMapDrawable = getBitmapFromDrawable();
    }


    public void initializeMap() {
        mMapFragment = (SupportMapFragment) mParentFragment.getChildFragmentManager()
                .findFragmentById(R.id.map_in_track);

        // An existing map fragment from the layout is configured here; if none exists,
        // setUpMapIfNeeded creates and configures it, so setMapSettings runs once on either path.
        if (mMapFragment != null) {
            setMapSettings();
        }
        setUpMapIfNeeded();
        // The range bar is configured only once the map is ready.
        mMapFragment.getMapAsync(googleMap -> mManagerInteraction.configureRangeBar());
    }

    public void setUpMapIfNeeded() {
        if (mMapFragment == null) {
            mMapFragment = new SupportMapFragment();

            mParentFragment.getChildFragmentManager().beginTransaction().add(R.id.map_in_track, mMapFragment).commit();
            // Executing the pending transaction right away attaches the new fragment before its
            // map is requested.
            mParentFragment.getChildFragmentManager().executePendingTransactions();
            setMapSettings();
        }
    }


    public void setMapSettings() {
        mMapFragment.getMapAsync(googleMap -> {
            // The base map is blanked before addTileOverlay, which either lays custom tiles over
            // this blank map or switches to a built-in type.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            addTileOverlay(googleMap);

            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Getting view from the layout file info_window_layout
                    View v = mParentFragment.getActivity().getLayoutInflater()
                            .inflate(R.layout.info_window_layout, null);

                    TextView textInBubble = (TextView) v.findViewById(R.id.text_in_bubble);
                    TextView timeInBubble = (TextView) v.findViewById(R.id.time_in_bubble);

                    // A marker with no title, such as a point whose address is null, shows the
                    // unknown-address text.
                    if (marker.getTitle() != null) {
                        textInBubble.setText(marker.getTitle());
                    } else {
                        textInBubble.setText(mParentFragment.getString(R.string.track_point_address_unknown));
                    }

                    timeInBubble.setText(marker.getSnippet());
                    // Returning the view containing InfoWindow contents
                    return v;
                }
            });

            setDefaultCameraPosition();

            googleMap.setOnMarkerClickListener(this);

            if (ApplicationPermission.LocationPermission.isAllowed()) {
                googleMap.setMyLocationEnabled(false);
            }

            googleMap.setOnCameraChangeListener(cameraPosition -> {
                // Caps zoom at 20: any camera change past that level animates back to 20.
                if (cameraPosition.zoom > 20) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(20));
                }
            });

            // Track data loading starts after the map is configured; false marks that this call
            // did not come from a swipe refresh.
            mManagerInteraction.prepareDataForViewing(false);

        });


    }


    public void setDefaultCameraPosition() {
        mMapFragment.getMapAsync(googleMap -> {
            // Uses the last known device location at zoom 12; without one, falls back to the
            // camera position and zoom saved in preferences, and to latitude 0, longitude 0 when
            // no position is saved.
            Location currentLocation = MyApp.getLastKnownLocation();
            if (currentLocation != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 12));
            } else {
                LatLng centralPoint = MyApp.getMapCameraPositionFromPreferences();
                float zoom = MyApp.getMapCameraZoom();
                if (centralPoint == null) centralPoint = new LatLng(0, 0);

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centralPoint, zoom));
            }
        });
    }


    public void setCameraPositionByNonEmptyPoints(List<BasePoint> mLocalPoints) {
        // An empty list leaves the camera untouched; otherwise bounds are built from every point
        // up front.
        if (!mLocalPoints.isEmpty()) {
            final LatLngBounds.Builder builder = LatLngBounds.builder();
            for (BasePoint point : mLocalPoints) {
                builder.include(new LatLng(point.getLat(), point.getLng()));
            }

            mMapFragment.getMapAsync(googleMap -> {
                // With one point the camera animates straight to it at the default zoom.
                if (mLocalPoints.size() <= 1) {

                    // move the camera to point
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mLocalPoints.get(0).getLat(), mLocalPoints.get(0).getLng()),
                            BaseMapFragment.DEFAULT_ZOOM));
                }

                // Fitting bounds waits until the map has loaded, because a bounds camera update
                // needs the map view to have its size; 20 is the padding in pixels around the
                // points.
                googleMap.setOnMapLoadedCallback(
                        () -> {
                            if (mLocalPoints.size() > 1) {

                                googleMap.animateCamera(
                                        CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
                            }
                        }
                );
            });
        }

    }

    public void showChosenPointOnMap(int position) {
        // Does nothing until the moving marker exists and the list has points; the camera
        // recentres on the point but keeps the current zoom.
        if (mMarkerShowedInCurrentTime != null && (mManagerInteraction.getPointsCount() != 0)) {
            mMarkerShowedInCurrentTime.setPosition(mManagerInteraction.getLatLngByPosition(position));

            mMarkerShowedInCurrentTime.setTitle(mManagerInteraction.getAddressByPosition(position));
            mMarkerShowedInCurrentTime.setSnippet(DateFormatter.getFormattedTime(mManagerInteraction.getTimeByPosition(position)));
            mMarkerShowedInCurrentTime.showInfoWindow();

            mMapFragment.getMapAsync(
                    googleMap -> {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarkerShowedInCurrentTime.getPosition(),
                                googleMap.getCameraPosition().zoom));

                    }
            );


        }
    }

    public void addControlPoint(LatLng latLng) {

        mMapFragment.getMapAsync(
                (GoogleMap googleMap) -> {
                    // Control points use the dot bitmap, centred on the coordinate by the 0.5, 0.5
                    // anchor.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromBitmap(mPointOnMapDrawable))
                            .anchor(0.5F, 0.5F);
                    googleMap.addMarker(markerOptions);

                });
    }

    public void addMarkerShowedInCurrentTime(BasePoint basePoint) {
        mMapFragment.getMapAsync(
                (GoogleMap googleMap) -> {
                    mMarkerShowedInCurrentTime = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(basePoint.getLat(), basePoint.getLng()))
                            .title(basePoint.getInfo())
                            .snippet(DateFormatter.getFormattedTime(basePoint.getTimeInMillis()))
                            .anchor(0.5F, 0.5F)
                            .icon(BitmapDescriptorFactory.fromBitmap(mPointOnMapDrawable)));
                    // The moving marker starts at the given point with its bubble open.
                    mMarkerShowedInCurrentTime.showInfoWindow();
                });
    }

    public void addFinishMarker(LatLng latLng) {

        mMapFragment.getMapAsync(googleMap -> {
            // Anchored at the bottom-left corner of the icon, so that corner sits on the finish
            // coordinate.
            mFinishMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_finish)).anchor(0, 1));
        });

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!marker.equals(mFinishMarker)) {
            mMarkerShowedInCurrentTime.setPosition(marker.getPosition());
            mMarkerShowedInCurrentTime.setTitle(marker.getTitle());
            mMarkerShowedInCurrentTime.setSnippet(marker.getSnippet());
            mMarkerShowedInCurrentTime.showInfoWindow();

            mMapFragment.getMapAsync(
                    googleMap -> {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarkerShowedInCurrentTime.getPosition(),
                                googleMap.getCameraPosition().zoom));
                    });

            mManagerInteraction.setValueForObservable(marker.getPosition());
        }
        return true;
    }


    @Override
    public void onMapClick(LatLng latLng) {
        mManagerInteraction.removeAdapterSelection();
    }

    public void addTileOverlay(GoogleMap googleMap) {
        if (mMapTypes == null) {
            mMapTypes = mParentFragment.getResources().getStringArray(R.array.pref_map_type_array);
        }
        SharedPreferences sharedPreferences = MyApp.getInstance().getDefaultPreferences();
        // With no saved preference the third entry, the normal built-in map, is used.
        String mapType = sharedPreferences.getString(Constants.PREFERENCES_KEY_MAP_TYPE, mMapTypes[2]);

        // The previous tile layer is removed first so layers do not pile up when this runs again.
        if (mTileOverlay != null) {
            mTileOverlay.remove();
        }
        // Entries 0 and 1 draw the map from tile providers over the current map type; entries 2 to
        // 5 switch to a built-in type and drop the tile layer reference. A value matching no entry
        // adds no new layer.
        if (mapType.equals(mMapTypes[0])) {
            mTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new DraralorTileProvider()));
        }
        if (mapType.equals(mMapTypes[1])) {
            mTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new OpenStreetMapTileProvider()));
        }
        if (mapType.equals(mMapTypes[2])) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mTileOverlay = null;
        }
        if (mapType.equals(mMapTypes[3])) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mTileOverlay = null;
        }
        if (mapType.equals(mMapTypes[4])) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mTileOverlay = null;
        }
        if (mapType.equals(mMapTypes[5])) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            mTileOverlay = null;
        }

    }

    public void clearMapWithTileSaving() {
        mMapFragment.getMapAsync(googleMap -> {
            // clear removes every marker and overlay, the tile layer included, so the tiles are
            // added again right after.
            googleMap.clear();
            addTileOverlay(googleMap);
        });
    }

    /**
     * Renders the point drawable into a square ARGB bitmap whose side is point_for_track_size in
     * pixels, for use as a marker icon.
     */
    public static Bitmap getBitmapFromDrawable() {
        final int size = MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.point_for_track_size);
        Bitmap mDotMarkerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mDotMarkerBitmap);
        Drawable shape = MyApp.getInstance().getResources().getDrawable(R.drawable.point_for_track_list);
        shape.setBounds(0, 0, mDotMarkerBitmap.getWidth(), mDotMarkerBitmap.getHeight());
        shape.draw(canvas);

        return mDotMarkerBitmap;
    }

    public SupportMapFragment getMapFragment() {
        return mMapFragment;
    }

    /**
     * Callbacks the parent fragment provides: data loading, per-position point data, point count,
     * and notifications for marker clicks, range bar setup and selection clearing.
     */
    public interface UserTrackMapManagerInteraction {

        void prepareDataForViewing(boolean calledFromSwipedRefresh);

        String getAddressByPosition(int position);

        LatLng getLatLngByPosition(int position);

        long getTimeByPosition(int position);

        int getPointsCount();

        void setValueForObservable(LatLng latLng);

        void configureRangeBar();

        void removeAdapterSelection();
    }
}
