/*
 * Shows one item on a map, or a message panel when there is none. installMarkers chooses the mode:
 * a non-empty list centres the camera on the first item and shows the address bar and map buttons,
 * while an empty list disables gestures and shows host-supplied text plus an optional action.
 * Texts, address, the action and the panel's click listener all come from baseFragmentInteraction
 * cast to OneMarkerMapFragmentInteraction, so the host must register through the typed
 * setupFragment overload. The instance is retained, so the cached texts, address and mode survive
 * view recreation and onCreateView reapplies them.
 */
package ru.gs.geotasks.map.map_fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.OwnClusterItem;

public class OneMarkerMapFragment<T extends OwnClusterItem> extends BaseMapFragment<T> {


    /**
     * Last mode applied inside changeMapType's callback and replayed by onCreateView. Starting at
     * false means the message panel shows until items arrive.
     */
    Boolean isMapTypeNormal = false;
    TextView mNoCoordinateTextView;
    View hotMapActionLayout;
    /**
     * Null until the first onCreateView sets the loading text; installMarkers replaces it with the
     * host's message when the list is empty.
     */
    String noCoordinateViewText;
    String hotMapActionText;

    /**
     * Last address from the host, put back into the text view when tuneBottomContainer rebuilds
     * the bottom bar.
     */
    String address;
    TextView addressTextView;
    RelativeLayout addressContainer;

    TextView hotMapActionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention is what lets the cached fields above outlive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // No coordinates layout
        View noCoordinateLayout = inflater.inflate(R.layout.no_coordinate_layout, container, false);
        Log.e("ERROR", noCoordinateLayout + " = noCoordinateLayout");
        mNoCoordinateTextView = noCoordinateLayout.findViewById(R.id.no_coordinate);
        hotMapActionLayout = noCoordinateLayout.findViewById(R.id.hot_map_action_layout);

        // Each cast like this throws ClassCastException if the host does not implement
        // OneMarkerMapFragmentInteraction.
        if (((OneMarkerMapFragmentInteraction) baseFragmentInteraction).isHotMapActionEnable())
            hotMapActionLayout.setVisibility(View.VISIBLE);

        hotMapActionTextView = noCoordinateLayout.findViewById(R.id.hot_map_action);
        hotMapActionTextView.setOnClickListener((view) ->
                ((OneMarkerMapFragmentInteraction) baseFragmentInteraction).runHotMapAction());

        mNoCoordinateTextView.setOnClickListener(((OneMarkerMapFragmentInteraction)
                baseFragmentInteraction).getOnClickListenerForNoCoordinateTextView());

        getMapAsync(googleMap -> {
            ((OneMarkerMapFragmentInteraction) baseFragmentInteraction).setMap(googleMap);
        });

        // Only the first creation sets the loading text; later creations keep whatever
        // installMarkers stored.
        if (noCoordinateViewText == null)
            noCoordinateViewText = getString(R.string.data_loading);

        if (hotMapActionText == null)
            hotMapActionText = ((OneMarkerMapFragmentInteraction) baseFragmentInteraction).getTextForHotMapActionView();

        mNoCoordinateTextView.setText(noCoordinateViewText);
        hotMapActionTextView.setText(hotMapActionText);

        additionalLayout.addView(noCoordinateLayout);
        // The cast relies on inflation against container having produced RelativeLayout params.
        // The rule pins the panel under the top container.
        RelativeLayout.LayoutParams mapLayoutParams = (RelativeLayout.LayoutParams) noCoordinateLayout.getLayoutParams();
        mapLayoutParams.addRule(RelativeLayout.BELOW, R.id.base_map_fragment_top_container);
        noCoordinateLayout.setLayoutParams(mapLayoutParams);
        // Replays the saved mode so a recreated view matches the old one.
        changeMapType(isMapTypeNormal);

        // After recreation the camera goes back to the first visible marker at DEFAULT_ZOOM; with
        // no markers it is left as is.
        getMapAsync(googleMap -> {
            if (!getVisibleMarkers().isEmpty())
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getVisibleMarkers().iterator().next().getPosition(), DEFAULT_ZOOM));
        });

        return rootView;
    }

    @Override
    public void setupFragment(BaseMapFragmentInteraction<T> baseFragmentInteraction) {
        // Rejects every host passed as the plain base type. A host whose static type is
        // OneMarkerMapFragmentInteraction resolves to the overload at the end of the class
        // instead.
        throw new ClassCastException(
                baseFragmentInteraction.toString()
                        + " must be extended(implements) from  OneMarkerMapFragmentInteraction");
    }

    @Override
    protected void tuneButtonsContainer(LinearLayout buttonsContainer, LayoutInflater inflater) {
        // Phones and portrait tablets get their own zoom pair; landscape tablets keep the base
        // buttons with a single-marker icon.
        if (!MyApp.isTabletInLandScapeMode()) {
            LinearLayout zoomCameraForOneMarkerMap = (LinearLayout) inflater.inflate(R.layout.one_marker_map_zoom, buttonsContainer, false);

            zoomCameraForOneMarkerMap.findViewById(R.id.map_zoom_in).setOnClickListener(view -> {
                // Zooming keeps the marker at the point from getNormalPointForCamera and animates
                // one level over 200 ms, e.g. zoom 15 becomes 16.
                if (isMapLoaded() && !getVisibleMarkers().isEmpty() ) {
                    // Only the first visible marker counts, since this map shows a single item.
                    Marker currentMarker = getVisibleMarkers().iterator().next();
                    getMapAsync(googleMap -> googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    getNormalPointForCamera(currentMarker.getPosition(), googleMap),
                                    googleMap.getCameraPosition().zoom + 1f),
                            200, null));
                }
            });
            zoomCameraForOneMarkerMap.findViewById(R.id.map_zoom_out).setOnClickListener(view -> {
                if (isMapLoaded() && !getVisibleMarkers().isEmpty() ) {
                    Marker currentMarker = getVisibleMarkers().iterator().next();
                    getMapAsync(googleMap -> googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    getNormalPointForCamera(currentMarker.getPosition(), googleMap),
                                    googleMap.getCameraPosition().zoom - 1f),
                            200, null));
                }
            });
            buttonsContainer.addView(zoomCameraForOneMarkerMap);
        } else {
            super.tuneButtonsContainer(buttonsContainer, inflater);
            locateToMarkers.setImageResource(R.drawable.ic_show_single);
        }
    }

    @Override
    protected void tuneBottomContainer(LinearLayout bottomContainer, LayoutInflater inflater) {
        addressContainer = (RelativeLayout) inflater.inflate(R.layout.one_marker_fragment_bottom, bottomContainer, false);
        addressTextView = addressContainer.findViewById(R.id.one_marker_address);
        // The address may have arrived before this view existed, so it is applied here.
        if (address != null) {
            addressTextView.setText(address);
        }
        addressContainer.findViewById(R.id.start_navigation).setOnClickListener((view) -> {
            if (!getVisibleMarkers().isEmpty()) {
                final Marker currentMarker = getVisibleMarkers().iterator().next();
                // %s formats each double with Double.toString, so a marker at 55.75, 37.61 gives
                // daddr=55.75,37.61.
                String uriFormat = "http://maps.google.com/maps?daddr=%s,%s";
                String uri = String.format(uriFormat,
                        currentMarker.getPosition().latitude, currentMarker.getPosition().longitude);
                launchGoogleMaps(uri);
            }
        });

        addressContainer.findViewById(R.id.show_panorama).setOnClickListener((view) -> {
            if (!getVisibleMarkers().isEmpty()) {
                final Marker currentMarker = getVisibleMarkers().iterator().next();
                String uriFormat = "google.streetview:cbll=%s,%s";
                String uri = String.format(uriFormat, currentMarker.getPosition().latitude, currentMarker.getPosition().longitude);
                launchGoogleMaps(uri);
            }
        });
        bottomContainer.addView(addressContainer);
    }

    @Override
    protected void setUpMap() {
        super.setUpMap();

        // The my-location layer is switched on only when location permission is granted.
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));
        }
    }

    @Override
    protected boolean needSetUpCameraTarget() {
        // Camera placement is done by installMarkers here, not by the base.
        return false;
    }

    @Override
    protected boolean areGesturesEnabled() {
        // Read by changeMapType: gestures stay on only for landscape tablets, and message mode
        // turns them off regardless.
        return MyApp.isTabletInLandScapeMode();
    }

    @Override
    protected void installMarkers(List<T> mItems) {
        if (!mItems.isEmpty()) { // Set marker position
            getMapAsync(googleMap -> {
                if (mItems.get(0).getPosition() != null) {
                    LatLng point = mItems.get(0).getPosition();
                    if (point != null) {
                        // Zoom is applied first, so getNormalPointForCamera sees the camera
                        // already at DEFAULT_ZOOM when computing the centre.
                        googleMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(getNormalPointForCamera(point, googleMap)));
                    }
                }
                // Relies on tuneBottomContainer having built addressContainer.
                addressContainer.setVisibility(View.VISIBLE);
                changeMapType(true);
                updateAddressField();
            });
        } else { // Draw message
            getMapAsync(googleMap -> changeMapType(false));
            // Caches the host's message so a later onCreateView shows it instead of the loading
            // text.
            noCoordinateViewText = ((OneMarkerMapFragmentInteraction<T>) baseFragmentInteraction).getTextForNoCoordinateView();
            mNoCoordinateTextView.setText(noCoordinateViewText);
        }
        // The base call runs after the mode switch has been queued.
        super.installMarkers(mItems);
    }

    @Override
    public void changeMarkerPosition(T object) {
        super.changeMarkerPosition(object);
        getMapAsync((googleMap) -> {
            // Unlike installMarkers, this pans straight to the new position without the
            // getNormalPointForCamera adjustment.
            if (googleMap != null && object.getPosition() != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(object.getPosition()));
            }
        });
        updateAddressField();
    }

    public void updateAddressField() {
        // Cached so a rebuilt bottom bar can show it again.
        address = ((OneMarkerMapFragmentInteraction) baseFragmentInteraction).getAddress();
        addressTextView.setText(address);
    }

    private void launchGoogleMaps(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The explicit component targets the maps app; if it is absent, startActivity throws
        // ActivityNotFoundException, which the catch turns into a toast.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_resolve_action), Toast.LENGTH_SHORT).show();
        }
    }

    public void changeMapType(boolean isNormal) {
        // The state change and view toggling run only once the map callback fires, so
        // isMapTypeNormal lags until then.
        getMapAsync(googleMap -> {
            isMapTypeNormal = isNormal;
            if (isNormal) {
                googleMap.getUiSettings().setAllGesturesEnabled(areGesturesEnabled());
                bottomContainer.setVisibility(View.VISIBLE);
                mNoCoordinateTextView.setVisibility(View.GONE);
                hotMapActionLayout.setVisibility(View.GONE);
                mapButtonsContainer.setVisibility(View.VISIBLE);
            } else { // Draw message
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                mNoCoordinateTextView.setVisibility(View.VISIBLE);
                if (((OneMarkerMapFragmentInteraction) baseFragmentInteraction).isHotMapActionEnable())
                    hotMapActionLayout.setVisibility(View.VISIBLE);
                bottomContainer.setVisibility(View.GONE);
                mapButtonsContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Host contract supplying the address, message and action texts, the action itself, and a
     * listener for the message panel; setMap hands the host the ready map.
     */
    public interface OneMarkerMapFragmentInteraction<T> extends BaseMapFragment.BaseMapFragmentInteraction<T> {
        String getAddress();

        boolean isHotMapActionEnable();

        String getTextForNoCoordinateView();

        String getTextForHotMapActionView();

        void runHotMapAction();

        View.OnClickListener getOnClickListenerForNoCoordinateTextView();

        void setMap(GoogleMap map);
    }


    /**
     * The entry point hosts must use; it stores the host in the base fragment, which makes the
     * casts above valid.
     */
    public void setupFragment(OneMarkerMapFragmentInteraction<T> oneMarkerMapFragmentInteraction) {
        super.setupFragment(oneMarkerMapFragmentInteraction);
    }
}
