/*
 * Lays a button column, bottom strip, location notice and attribution link over a
 * SupportMapFragment's map, wraps everything in a TouchableWrapper, and shows generic items as
 * clustered markers through a ClusterManager and an OwnClusterRenderer. Items live in
 * mMapItemsList, so they survive the ClusterManager being rebuilt in the setUpMap callback;
 * setMarkersData, installMarkers and addSingleMarker feed that list and, once it exists, the
 * manager. Base map type or tile overlay comes from a shared preference and is re-applied by
 * setDefaultMapType and clearMapWithTileSaving. Location provider state drives the notice text,
 * with connect in onResume paired against removeUpdates in onPause. Subclasses adjust behaviour
 * through protected hooks, and the host receives item clicks through BaseMapFragmentInteraction,
 * set with setupFragment.
 */
package ru.gs.geotasks.map.map_fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.LocationProvidersStateListener;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.map.cluster_renderers.OwnClusterRenderer;
import ru.gs.geotasks.map.tileProviders.DraralorTileProvider;
import ru.gs.geotasks.map.tileProviders.OpenStreetMapTileProvider;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.GPlayServicesUtil;
import ru.gs.geotasks.utils.custom_views.TouchableWrapper;

/**
 * Generic over the item type T. It is handed to LocationProvidersStateListener as that listener's
 * callback and to the TouchableWrapper as its touch handler.
 */
public class BaseMapFragment<T extends OwnClusterItem> extends SupportMapFragment implements LocationProvidersStateListener.LocationProviderListenerCallback,
        TouchableWrapper.TouchableWrapperInteraction {
    /**
     * Used as the zoom for a lone item in setUpMap, as the minimum zoom in
     * locateOnMarkerWithFinishCallback and as the zoom in moveToMyLocation. It is a non-final
     * static, so changing it affects every instance.
     */
    public static int DEFAULT_ZOOM = 16;
    protected LinearLayout mapButtonsContainer;
    protected LinearLayout bottomContainer;
    protected BaseMapFragmentInteraction baseFragmentInteraction;
    protected RelativeLayout additionalLayout;
    protected ImageButton locateToMarkers;
    protected ClusterManager<T> mClusterManager;
    /**
     * Built in onCreate, before onCreateView, because tuneButtonsContainer attaches it to the
     * locate-to-markers button.
     */
    protected BaseMapFragment<T>.MarkersLocateListener markersLocateListener;
    protected LocationProvidersStateListener locationProvidersStateListener;
    protected BaseMapFragment<T>.MyPositionLocateListener myPositionLocateListener;
    protected TouchableWrapper touchableWrapper;
    /**
     * Set only in actionsAfterMapLoaded and never reset; MarkersLocateListener ignores clicks
     * while it is false.
     */
    private boolean mapLoaded = false;
    private LocationManager locationManager;
    /**
     * Holds the items shown on the map. It is re-added to each new ClusterManager in setUpMap, and
     * getInnerItems returns this same list.
     */
    private List<T> mMapItemsList = new ArrayList<>();
    private OwnClusterRenderer<T> mOwnClusterRenderer;
    // Для отображения тайлов.
    private String[] mMapTypes;
    /**
     * Holds the overlay currently on the map, or null while a built-in map type is shown;
     * addTileOverlay removes it before applying a new choice.
     */
    private TileOverlay mTileOverlay;
    private FrameLayout mOsmContributorsLayout;
    private TextView mOsmContributorsTextView;
    private TextView notificationTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GPlayServicesUtil.checkIfGServicesAvailable(getActivity());
        // Both click listeners must exist before onCreateView runs, or tuneButtonsContainer would
        // attach null listeners.
        myPositionLocateListener = new MyPositionLocateListener();
        markersLocateListener = new MarkersLocateListener();
        // The same LocationManager is shared with the provider listener and used in onPause to
        // remove updates.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationProvidersStateListener = new LocationProvidersStateListener(locationManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call returns the map's own view. The overlay is inflated without attaching and
        // is added at the end so it draws above the map.
        ViewGroup prevLayout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        additionalLayout = (RelativeLayout) inflater.inflate(R.layout.base_map_fragment_layout, prevLayout, false);
        mapButtonsContainer = (LinearLayout) additionalLayout.findViewById(R.id.base_map_right_buttons_container);
        bottomContainer = (LinearLayout) additionalLayout.findViewById(R.id.base_map_bottom_container);
        mOsmContributorsLayout = (FrameLayout) additionalLayout.findViewById(R.id.osm_link);
        mOsmContributorsTextView = (TextView) additionalLayout.findViewById(R.id.osm_link_tv);
        notificationTextView = (TextView) additionalLayout.findViewById(R.id.base_map_notification_text_view);
        // Tapping the location notice opens the system location settings screen.
        notificationTextView.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        // Subclass hooks run before setUpMap, so their buttons and views exist when the map
        // callback fires.
        tuneButtonsContainer(mapButtonsContainer, inflater);
        tuneBottomContainer(bottomContainer, inflater);
        // setUpMap only queues getMapAsync; the real setup runs once the map is ready.
        setUpMap();
        if (prevLayout != null) {
            prevLayout.addView(additionalLayout);
        }
        // The wrapper becomes the fragment's root, so every touch on the map reaches
        // onWrapperTouch.
        touchableWrapper = new TouchableWrapper(getContext());
        touchableWrapper.addView(prevLayout);
        touchableWrapper.setTouchableWrapperInteraction(this);
        return touchableWrapper;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the notice from the provider flags each time the fragment becomes visible.
        changeLocationNotificationState(locationProvidersStateListener.isNetworkLocationProviderEnable(), locationProvidersStateListener.isGpsLocationProviderEnable());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without location permission, neither provider tracking nor the my-location layer is
        // started.
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            locationProvidersStateListener.connect();
            locationProvidersStateListener.refreshData();
            getMapAsync(googleMap -> {
                if (!googleMap.isMyLocationEnabled()) {
                    googleMap.setMyLocationEnabled(true);
                }
            });
        }
        // The notice is refreshed even without permission, so a disabled provider is still
        // reported.
        changeLocationNotificationState(locationProvidersStateListener.isNetworkLocationProviderEnable(), locationProvidersStateListener.isGpsLocationProviderEnable());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            // Stops updates that were started through connect in onResume; the same permission
            // check keeps the two calls paired.
            locationManager.removeUpdates(locationProvidersStateListener);
        }
    }

    @Override
    public void changeLocationNotificationState(boolean networkEnabled, boolean gpsEnabled) {
        // getString needs an attached fragment, and this callback can arrive after detaching.
        if (!isAdded()) {
            return;
        }
        if (locationManager != null) {
            // For example, network off and GPS on gives the recommend text; both on leaves the
            // string empty, which hides the notice below.
            String notificationText = "";
            if (!networkEnabled && !gpsEnabled) {
                notificationText = getString(R.string.tracker_lib_must_activate_geolocation);
            } else if (!networkEnabled) {
                notificationText = getString(R.string.tracker_lib_recommend_activate_gps_cell_location);
            } else if (!gpsEnabled) {
                notificationText = getString(R.string.tracker_lib_must_activate_gps_cell_location);
            }
            if (notificationTextView != null) {
                if (!notificationText.isEmpty()) {
                    notificationTextView.setText(notificationText);
                    notificationTextView.setVisibility(View.VISIBLE);
                } else {
                    notificationTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void tuneButtonsContainer(LinearLayout buttonsContainer, LayoutInflater inflater) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
        // Passing 0 removes the vertical-centre rule from the layout, so the BELOW rule can place
        // the column under the top container.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.base_map_fragment_top_container);
        buttonsContainer.setLayoutParams(layoutParams);
        // Inflated without attaching so it gets the container's layout params; it is added
        // explicitly at the end of the method.
        LinearLayout buttonsLayout = (LinearLayout) inflater.inflate(R.layout.base_map_fragment_map_buttons, buttonsContainer, false);
        buttonsLayout.findViewById(R.id.locate_to_me).setOnClickListener(myPositionLocateListener);
        locateToMarkers = (ImageButton) buttonsLayout.findViewById(R.id.locate_to_markers);
        locateToMarkers.setOnClickListener(markersLocateListener);
        buttonsContainer.addView(buttonsLayout);
    }

    /**
     * Empty hook; subclasses put their own views into the bottom strip here.
     */
    protected void tuneBottomContainer(LinearLayout bottomContainer, LayoutInflater inflater) {
    }

    protected void setUpMap() {
        // The body can run more than once. An existing manager is cleared and reclustered first,
        // so its markers leave the map before a new manager replaces it.
        getMapAsync(googleMap -> {
            if (mClusterManager != null) {
                mClusterManager.clearItems();
                mClusterManager.cluster();
            }
            mClusterManager = new ClusterManager<>(getActivity(), googleMap);
            // The renderer is built after mClusterManager is assigned, because
            // getMapClusterRenderer passes that field in.
            mOwnClusterRenderer = getMapClusterRenderer(googleMap);
            mClusterManager.setRenderer(mOwnClusterRenderer);
            // Items stored before the map was ready show up at this point.
            mClusterManager.addItems(mMapItemsList);
            // Переопределяем listener для Кластера, чтобы записи не сливались в Кучу при приближении.
            mClusterManager.setOnClusterClickListener(cluster -> {
                // Above zoom 17, a cluster opens a pick list of its items. Otherwise the camera
                // fits all the cluster's item positions with 50 px padding.
                if (googleMap.getCameraPosition().zoom > 17) {
                    getAlertDialogForCluster(cluster).show();
                } else {
                    LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
                    for (T item : cluster.getItems()) {
                        latLngBoundsBuilder.include(item.getPosition());
                    }
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 50), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // Reclusters for the new camera once the fit animation completes.
                            mClusterManager.onCameraChange(googleMap.getCameraPosition());
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
                // Returning true marks the click as handled, so the default marker click behaviour
                // is skipped.
                return true;
            });
            mClusterManager.setOnClusterItemClickListener(item -> {
                onClusterMarkerClick(item);
                return true;
            });
            // With exactly one item, the camera centres on it at DEFAULT_ZOOM. With none or
            // several, it restores the position saved by MyApp, falling back to 0,0 when nothing
            // is saved.
            if (!mMapItemsList.isEmpty() && mMapItemsList.size() == 1) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMapItemsList.get(0).getPosition(), DEFAULT_ZOOM));
            } else {
                LatLng mapPosition = MyApp.getMapCameraPositionFromPreferences();
                float mapZoom = MyApp.getMapCameraZoom();
                if (mapPosition == null) {
                    mapPosition = new LatLng(0, 0);
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, mapZoom));
            }
            setDefaultMapType();
            // Marker clicks on the map go to the ClusterManager, which dispatches them to the two
            // listeners set above.
            googleMap.setOnMarkerClickListener(mClusterManager);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Gestures follow areGesturesEnabled, so a subclass can lock the map.
            googleMap.getUiSettings().setAllGesturesEnabled(areGesturesEnabled());
            if (needSetUpCameraTarget()) {
                MyApp.setUpMapCameraTarget(googleMap);
            }
            if (baseFragmentInteraction != null) {
                // Turns on the my-location layer at start only when the host asks for it and
                // permission is granted. setupFragment must be called before the map is ready for
                // this check to see the host.
                if (baseFragmentInteraction.needInitializeLocationLayerInTheBeginning() && ApplicationPermission.LocationPermission.isAllowed()) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
            // An override that skips super leaves mapLoaded false, which disables the markers
            // button.
            actionsAfterMapLoaded(googleMap);
            // Performs the first clustering pass for the camera position that was just set.
            mClusterManager.onCameraChange(googleMap.getCameraPosition());
        });
    }

    protected OwnClusterRenderer<T> getMapClusterRenderer(GoogleMap googleMap) {
        // The renderer receives whatever interaction is set at this moment; setupFragment passes a
        // later one to it.
        return new OwnClusterRenderer<>(getActivity(), googleMap, mClusterManager, baseFragmentInteraction);
    }

    private MaterialDialog.Builder getAlertDialogForCluster(final Cluster<T> cluster) {
        // Labels come from each item's toString, in the cluster's iteration order.
        CharSequence[] charSequenceArray = new CharSequence[cluster.getSize()];
        int index = 0;
        for (T item : cluster.getItems()) {
            charSequenceArray[index++] = item.toString();
        }
        return new MaterialDialog.Builder(getActivity()).items(charSequenceArray).itemsCallback((dialog, view, which, text) -> {
            // which is an index into a fresh array from the same collection, so the tapped label
            // matches only if getItems iterates in the same order both times.
            onClusterMarkerClick((T) cluster.getItems().toArray()[which]);
            dialog.dismiss();
        });
    }

    public void onClusterMarkerClick(T item) {
        // Item clicks are dropped until a host is set through setupFragment.
        if (baseFragmentInteraction != null) {
            baseFragmentInteraction.showDetail(item);
        }
    }

    /**
     * Сброс типа карты и наложение слоя в зависимости от настроек.
     */
    public void setDefaultMapType() {
        // MAP_TYPE_NONE removes base tiles so a custom overlay stands alone; addTileOverlay then
        // sets a built-in type when the preference names one.
        getMapAsync(googleMap -> googleMap.setMapType(GoogleMap.MAP_TYPE_NONE));
        addTileOverlay();
    }

    /**
     * Hook; returning false disables all map gestures in setUpMap.
     */
    protected boolean areGesturesEnabled() {
        return true;
    }

    /**
     * Hook; returning false skips MyApp.setUpMapCameraTarget in setUpMap.
     */
    protected boolean needSetUpCameraTarget() {
        return true;
    }

    protected void actionsAfterMapLoaded(GoogleMap googleMap) {
        mapLoaded = true;
        // Top padding shifts map controls and the camera centre below the overlay's top area.
        googleMap.setPadding(0, getActivity().getResources().getDimensionPixelSize(R.dimen.map_top_padding), 0, 0);
    }

    /**
     * Накладывает слой тайлов или устанавливает тип карты в зависимости от настроек в SharedPreferences.
     */
    public void addTileOverlay() {
        getMapAsync(googleMap -> {
            // The attribution is hidden first and shown again only by the entry-0 branch.
            mOsmContributorsLayout.setVisibility(View.GONE);
            if (mMapTypes == null) {
                // Проинициализировать настройки, если ещё не проинициализированны.
                mMapTypes = getResources().getStringArray(R.array.pref_map_type_array);
            }
            SharedPreferences mDefaultPreferences = MyApp.getInstance().getDefaultPreferences();
            // When no value is stored, entry 2 is used, which the branches below map to
            // MAP_TYPE_NORMAL.
            String mapType = mDefaultPreferences.getString(Constants.PREFERENCES_KEY_MAP_TYPE, mMapTypes[2]);
            // Removing the old overlay before any branch keeps overlays from stacking when the
            // type changes.
            if (mTileOverlay != null) {
                mTileOverlay.remove();
            }
            // Entries 0 and 1 add tile overlays and leave the map type unchanged; entries 2 to 5
            // set built-in types and drop the overlay reference.
            if (mapType.equals(mMapTypes[0])) {
                mTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new DraralorTileProvider()));
                setupOsmContributorsData();
            } else if (mapType.equals(mMapTypes[1])) {
                mTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new OpenStreetMapTileProvider()));
            } else if (mapType.equals(mMapTypes[2])) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mTileOverlay = null;
            } else if (mapType.equals(mMapTypes[3])) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mTileOverlay = null;
            } else if (mapType.equals(mMapTypes[4])) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mTileOverlay = null;
            } else if (mapType.equals(mMapTypes[5])) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                mTileOverlay = null;
            } else {
                // Значение по умолчанию, в случае ошибки.
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mTileOverlay = null;
                // An unrecognised stored value is overwritten with entry 2, so the next read
                // matches a known branch.
                MyApp.getInstance().getDefaultPreferences().edit().putString(Constants.PREFERENCES_KEY_MAP_TYPE, mMapTypes[2]).apply();
            }
        });
    }

    protected void setupOsmContributorsData() {
        mOsmContributorsLayout.setVisibility(View.VISIBLE);

        String osmLinkString = getString(R.string.open_street_map_contributors);
        String osmString = getString(R.string.open_street_map);

        // The link text must occur inside the full sentence. For example, a 5-character link
        // starting at index 2 gives a span from 2 to 7; a missing link gives -1, which setSpan
        // rejects.
        int osmPosStart = osmLinkString.indexOf(osmString);
        int osmPosEnd = osmPosStart + osmString.length();

        SpannableStringBuilder ssb = new SpannableStringBuilder(osmLinkString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/copyright/ru"));
                startActivity(browserIntent);
            }
        };

        ssb.setSpan(clickableSpan, osmPosStart, osmPosEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mOsmContributorsTextView.setText(ssb);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        mOsmContributorsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void clearMapWithTileSaving() {
        getMapAsync(googleMap -> {
            // clear removes the tile overlay along with every marker, so addTileOverlay restores
            // the chosen map type or overlay.
            googleMap.clear();
            addTileOverlay();
        });
    }

    public void setupFragment(BaseMapFragmentInteraction<T> baseFragmentInteraction) {
        // If the renderer already exists, it gets the new host and a recluster runs so markers are
        // redrawn. Otherwise getMapClusterRenderer picks up the host later.
        this.baseFragmentInteraction = baseFragmentInteraction;
        if (mOwnClusterRenderer != null) {
            mOwnClusterRenderer.setBaseMapFragmentInteraction(baseFragmentInteraction);
            if (mClusterManager != null) {
                mClusterManager.cluster();
            }
        }
    }

    /**
     * Замена данных.
     *
     * @param genericMarkerData вновь установленные данные.
     */
    public void setMarkersData(List genericMarkerData) {
        // The raw List is passed into installMarkers unchecked, so elements must actually be of
        // type T.
        clearData();
        installMarkers(genericMarkerData);
    }

    public void clearData() {
        if (mClusterManager != null) {
            // Clearing the manager and reclustering removes the markers from the map before the
            // backing list is emptied.
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
        mMapItemsList.clear();
    }

    /**
     * Добавление на карту записей с известными координатами.
     *
     * @param genericMarkerList список всех записей.
     */
    protected void installMarkers(List<T> genericMarkerList) {
        for (T item : genericMarkerList) {
            // Items with a null position or a latitude of exactly 0 are skipped; for example, (0,
            // 37) is dropped while (55, 0) is kept. addSingleMarker itself does no such check.
            if (item.getPosition() != null && item.getPosition().latitude != 0) {
                addSingleMarker(item);
            }
        }
        // A single clustering pass runs after all items are added rather than one per item.
        if (mClusterManager != null) {
            mClusterManager.cluster();
        }
    }

    protected void addSingleMarker(T item) {
        // The list always gets the item. The manager gets it only once it exists; otherwise
        // setUpMap adds it later from the list.
        mMapItemsList.add(item);
        if (mClusterManager != null) {
            mClusterManager.addItem(item);
        }
    }

    /**
     * Перекластеризация.
     */
    public void cluster() {
        // Requires the map to be ready, because mClusterManager is null until the setUpMap
        // callback runs.
        mClusterManager.cluster();
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public void locateOnMarker(LatLng latLng) {
        locateOnMarkerWithFinishCallback(latLng, null);
    }

    public void locateOnMarkerWithFinishCallback(LatLng latLng, GoogleMap.CancelableCallback cancelableCallback) {
        getMapAsync(googleMap -> {
            // The zoom is never reduced. For example, a current zoom of 18 stays 18, while 12
            // becomes 16. With no items, only a toast is shown and latLng is ignored.
            float normalZoop = DEFAULT_ZOOM;
            float currentZoop = googleMap.getCameraPosition().zoom;
            if (mMapItemsList.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.no_points_on_map), Toast.LENGTH_SHORT).show();
            } else {
                normalZoop = normalZoop > currentZoop ? normalZoop : currentZoop;
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, normalZoop),
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                // Reclusters first, then forwards to the caller's callback, which
                                // may be null.
                                if (mClusterManager != null) {
                                    mClusterManager.onCameraChange(googleMap.getCameraPosition());
                                }
                                if (cancelableCallback != null) {
                                    cancelableCallback.onFinish();
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (cancelableCallback != null) {
                                    cancelableCallback.onCancel();
                                }
                            }
                        });
            }
        });
    }

    private void showAllMarkers() {
        getMapAsync(googleMap -> {
            if (googleMap != null) {
                // Если нет точек, показать сообщение
                if (mMapItemsList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.no_points_on_map), Toast.LENGTH_SHORT).show();
                } else {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // Bounds come from the markers currently drawn, both single and cluster
                    // markers, not from mMapItemsList, so only rendered markers count.
                    for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                        builder.include(marker.getPosition());
                    }
                    for (Marker marker : mClusterManager.getClusterMarkerCollection().getMarkers()) {
                        builder.include(marker.getPosition());
                    }
                    try {
                        LatLngBounds bounds = builder.build();
                        // The padding is applied on every side of the fitted bounds.
                        int padding = 100; // offset from edges of the map in pixels
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                mClusterManager.onCameraChange(googleMap.getCameraPosition());
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } catch (IllegalStateException e) {
                        // Бросается, если в LatLngBounds.Builder не добавлено ни одной точки.
                        Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_resolve_action), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    public void changeMarkerPosition(T item) {
        getMapAsync(googleMap -> {
            // Only items drawn as their own marker are affected; an item inside a cluster has no
            // marker, so nothing happens.
            Marker marker = mOwnClusterRenderer.getMarker(item);
            if (marker != null) {
                if (item.getPosition() != null) {
                    marker.setPosition(item.getPosition());
                } else {
                    // A null position removes the drawn marker, but the item stays in the list and
                    // in the manager.
                    marker.remove();
                }
            }
        });
    }

    /**
     * Смещение точки на карте по вертикали, если уведомление скрыто.
     *
     * @param latLng    точка, к которой должно быть перемещено изображение.
     * @param googleMap карта, точка которой должна быть изменена.
     * @return корригированаая точка на карте.
     */
    protected LatLng getNormalPointForCamera(LatLng latLng, GoogleMap googleMap) {
        // Pushes the target downward on screen only while the notice is hidden, by dimen ×
        // ((int)(maxZoom − zoom) + 1) / 5. For example, a dimen of 50 px, max zoom 21 and zoom 16
        // give 50 × 6 / 5 = 60 px.
        if (notificationTextView.getVisibility() != View.VISIBLE) {
            Point helpPoint = googleMap.getProjection().toScreenLocation(latLng);
            Point resultPoint = new Point(helpPoint.x, helpPoint.y + getResources().getDimensionPixelOffset(R.dimen.content_offset_big) * ((int) (googleMap.getMaxZoomLevel() - googleMap.getCameraPosition().zoom) + 1) / 5);
            latLng = googleMap.getProjection().fromScreenLocation(resultPoint);
        }
        return latLng;
    }

    /**
     * Возвращяет все видимые маркеры.
     *
     * @return возвращяет все видимые маркеры.
     */
    public Collection<Marker> getVisibleMarkers() {
        // Returns an empty set rather than null before the map is ready.
        return mClusterManager == null ? new HashSet<>() : mClusterManager.getMarkerCollection().getMarkers();
    }

    /**
     * Возвращяет все видимые маркеры кластеров.
     *
     * @return возвращяет все видимые маркеры кластеров.
     */
    public Collection<Marker> getVisibleClusterMarkers() {
        return mClusterManager == null ? new HashSet<>() : mClusterManager.getClusterMarkerCollection().getMarkers();
    }

    public T getItemByMarker(Marker marker) {
        // Requires the renderer to exist, meaning the map is ready; the cast to T is unchecked.
        return (T) mOwnClusterRenderer.getClusterItem(marker);
    }

    public Marker getMarkerByItem(T item) {
        // Returns null before the map is ready and for items that have no marker of their own.
        return mOwnClusterRenderer == null ? null : mOwnClusterRenderer.getMarker(item);
    }

    public List<T> getInnerItems() {
        // Returns the live backing list, so changing it changes what the next setUpMap adds.
        return mMapItemsList;
    }

    @Override
    public void onWrapperTouch(MotionEvent motionEvent) {
        // When a finger lifts after a pan or pinch, reclusters for the camera position as it now
        // stands.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (mClusterManager != null) {
                getMapAsync(googleMap -> mClusterManager.onCameraChange(googleMap.getCameraPosition()));
            }

        }
    }

    /**
     * Handles the locate-to-me button. Without permission, it asks the host activity, which must
     * be a BaseActivity, and on grant enables the layer before moving.
     */
    protected class MyPositionLocateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (ApplicationPermission.LocationPermission.isAllowed()) {
                moveToMyLocation();
            } else if (getActivity() != null) {
                ((BaseActivity) getActivity()).invokeWithPermissions(
                        new BaseActivity.PermissionCallbackObject() {
                            @Override
                            public ApplicationPermission getNeedingPermission() {
                                return ApplicationPermission.LocationPermission;
                            }

                            @Override
                            public void permissionSuccessCallback() {
                                getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));
                                moveToMyLocation();
                            }
                        }, BaseActivity.RationaleType.NoRationale);
            }
        }

        private void moveToMyLocation() {
            getMapAsync(googleMap -> {
                try {
                    if (googleMap != null) {
                        // Uses the location cached by MyApp; when none is known, only a toast is
                        // shown.
                        Location location = MyApp.getLastKnownLocation();
                        if (location == null) {
                            Toast.makeText(getActivity(), getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), DEFAULT_ZOOM),
                                    new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            mClusterManager.onCameraChange(googleMap.getCameraPosition());
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    }
                } catch (IllegalStateException ignored) {
                }
            });
        }
    }

    /**
     * Clicks before the first map setup finishes are ignored, because showAllMarkers needs the
     * cluster manager.
     */
    public class MarkersLocateListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mapLoaded) {
                showAllMarkers();
            }
        }

    }

    /**
     * Интерфейс, для передачи основному контроллеру действий, произошедших на фрагменте с картой.
     *
     * @param <T> тип данных.
     */
    public interface BaseMapFragmentInteraction<T> {
        /**
         * Показ подробной информации о записи.
         *
         * @param data объект с данными для показа.
         */
        void showDetail(final T data);

        /**
         * Обязан вернуть {@link Long}, соответствующий объекту данных для обработки в UI
         *
         * @param data объект с данными, для которых необходим ID.
         * @return {@link Long}, соответствующий объекту данных для обработки в UI
         */
        Long getItemId(T data);

        /**
         * Возвращает MarkerOptions для записи.
         *
         * @param genericMarkerItem  запись.
         * @return MarkerOptions по умолчанию.
         */
        MarkerOptions getMarkerOptions(final T genericMarkerItem);

        /**
         * Требуется ли установка слоя с информацией о текущем местоположении пользователя при загрузки фрагмента.
         *
         * @return требуется ли установка слоя с информацией о текущем местоположении пользователя при загрузки фрагмента.
         */
        boolean needInitializeLocationLayerInTheBeginning();

    }

}
