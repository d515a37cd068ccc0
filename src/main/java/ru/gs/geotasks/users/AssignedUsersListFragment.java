/*
 * Lets the user pick a user to assign, either from a list ordered by distance to an issue point or
 * from clustered markers on a map, and reports the choice through mDoneListener as an Intent with
 * the id under USER_ID. onCreate reads the arguments and starts UsersLoader. When online,
 * UsersLoader fetches users and saves them; offline, it flags the data as cached. Its
 * onPostExecute rebuilds mWrappedUserList and mMapItemsList via configureUsers, then refreshes the
 * adapter and the cluster manager. The map is built asynchronously in onCreateView, so loader and
 * map callback may finish in either order, and each pushes mMapItemsList into mClusterManager if
 * the other came first. Row, radio button, reset, cluster item and cancel all report through
 * dismiss(long), while the back button closes without reporting.
 */
package ru.gs.geotasks.users;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.cluster_renderers.UsersClusterRenderer;
import ru.gs.geotasks.map.map_fragments.UsersMapFragment;
import ru.gs.geotasks.map.tileProviders.DraralorTileProvider;
import ru.gs.geotasks.map.tileProviders.OpenStreetMapTileProvider;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.DateFormatter;
import ru.gs.geotasks.utils.DistanceMeasure;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.StatusOptions;
import ru.gs.geotasks.utils.dialogs.UniversalDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Also serves as the GoogleMap marker-click listener and as the
 * UsersMapFragment.UsersMapFragmentInteraction callback that supplies marker options, bitmaps and
 * photo URLs for WrappedUser items.
 */
public class AssignedUsersListFragment extends UniversalDialogFragment
        implements GoogleMap.OnMarkerClickListener, UsersMapFragment.UsersMapFragmentInteraction {

    public static final String FRAGMENT_TAG = "assigned_user_field";
    /**
     * Used both as the argument key for the preselected user and as the extra key of the result
     * Intent built in dismiss(long).
     */
    public static String USER_ID = "user_id";
    public static String ORG_ID = "org_id";
    public static String ISSUE_POINT_LAT = "issue_point_lat";
    public static String ISSUE_POINT_LON = "issue_point_lon";
    public static String SHOW_RESET_BUTTON = "show_reset_btn";
    /**
     * Issue point from the arguments; configureUsers computes and sorts by distance only when both
     * coordinates are nonzero.
     */
    private double mIssueLat;
    private double mIssueLon;

    private TextView emptyView;
    ListView mListView;

    private DistanceMeasure distanceMeasure;

    /**
     * Current selection. It starts from the arguments and is reported on cancel; 0 means no user,
     * as sent by the reset button, and it decides which row's radio button is checked.
     */
    private long mUserId;

    /**
     * Rows in display order; the adapter and the row click handler both index it by position, so
     * they must see the same list.
     */
    private List<WrappedUserWithDistance> mWrappedUserList = new LinkedList<>();
    /**
     * Only users whose location has nonzero lat and lon, so it can be shorter than
     * mWrappedUserList.
     */
    private List<WrappedUser> mMapItemsList = new ArrayList<>();
    private RelativeLayout cachedDataNotificationLayout;

    /**
     * Stores the last progress request so it can be applied once the refresh layout exists, since
     * the loader starts in onCreate before any view does.
     */
    private boolean progressShowed = true;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private UsersLoader usersLoader;
    private boolean showResetButton;
    private boolean mMapShowed = false;
    /**
     * Written on the loader's background thread and read in onPostExecute to show or hide the
     * cached-data banner.
     */
    private boolean isDataCached = false;

    private ViewSwitcher mMapListViewSwitcher;
    private SupportMapFragment mMapFragment;
    /**
     * Set only inside the map callback; until then the locate-to-issue button does nothing.
     */
    private boolean mIsMapLoaded = false;
    private UsersClusterRenderer mUserClusterRenderer;
    private ClusterManager<WrappedUser> mClusterManager;
    private Marker mIssueMarker;
    private Button mapListSwitchBtn;
    private TileOverlay mTileOverlay;
    private String[] mMapTypes;

    private View rootView;

    /**
     * Arguments are read back in onCreate; passing 0 for both issue coordinates disables distance
     * calculation and sorting.
     */
    public static AssignedUsersListFragment newInstance(long userId, double issueLat, double issueLon, boolean showResetButton) {
        AssignedUsersListFragment fragment = new AssignedUsersListFragment();
        Bundle args = new Bundle();
        args.putLong(USER_ID, userId);
        args.putDouble(ISSUE_POINT_LAT, issueLat);
        args.putDouble(ISSUE_POINT_LON, issueLon);
        args.putBoolean(SHOW_RESET_BUTTON, showResetButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getArguments().getLong(USER_ID);
        mIssueLat = getArguments().getDouble(ISSUE_POINT_LAT);
        mIssueLon = getArguments().getDouble(ISSUE_POINT_LON);
        showResetButton = getArguments().getBoolean(SHOW_RESET_BUTTON);
        distanceMeasure = new DistanceMeasure(getActivity());
        // Starts loading before the view exists, so showProgress here only records the state in
        // progressShowed.
        loadUsers();
    }

    private void loadUsers() {
        // A swipe refresh during a load cancels the running task; a cancelled AsyncTask skips
        // onPostExecute, so only the newest result updates the lists.
        if (usersLoader != null) usersLoader.cancel(true);
        usersLoader = new UsersLoader();
        usersLoader.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initializeSwipeRefreshLayout depends on mListView, which is set below, so it runs last.
        rootView = inflater.inflate(R.layout.user_list_fragment_layout, container, false);
        mMapListViewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.map_list_switcher_in_assigned_users);
        mapListSwitchBtn = (Button) rootView.findViewById(R.id.map_list_switch_btn);
        mapListSwitchBtn.setOnClickListener(v -> {
            showMap(!mMapShowed);
            setTextToSwitchBtn();
        });
        mListView = (ListView) rootView.findViewById(R.id.assigned_users_list);
        mListView.setAdapter(usersInfoAdapter);

        emptyView = (TextView) rootView.findViewById(R.id.list_empty_view);

        // The empty view is attached only once loading has finished, so the empty text does not
        // flash during the first load; otherwise onPostExecute attaches it.
        if (usersLoader.getStatus().equals(AsyncTask.Status.FINISHED))
            mListView.setEmptyView(emptyView);

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Position indexes mWrappedUserList directly, which matches the adapter's order.
            mUserId = mWrappedUserList.get(position).getUser().id;
            dismiss(mUserId);
        });

        rootView.findViewById(R.id.resetBtn).setOnClickListener(v -> {
            // Reset reports 0 as the chosen id, meaning no assigned user.
            mUserId = 0L;
            dismiss(mUserId);
        });

        // Plain dismiss skips mDoneListener, so nothing is reported, unlike onCancel.
        rootView.findViewById(R.id.back_btn).setOnClickListener(v -> dismiss());
        cachedDataNotificationLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cached_data);

        // initializeMap must run before setUpMapButtons, because the button handlers call
        // getMapAsync on mMapFragment.
        initializeMap();
        setUpMapButtons();
        initializeSwipeRefreshLayout(rootView);

        if (!showResetButton) rootView.findViewById(R.id.resetBtn).setVisibility(View.GONE);
        return rootView;
    }

    protected void initializeSwipeRefreshLayout(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(() -> loadUsers());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The top of the first child is negative once the list is partly scrolled.
                // Example: firstVisibleItem 0 with top -12 disables refresh, so a pull-down
                // scrolls the list instead of reloading.
                int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ?
                        0 : mListView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        // Applies the progress state recorded by showProgress, which the loader may have set
        // before this layout existed.
        mSwipeRefreshLayout.postDelayed(() -> mSwipeRefreshLayout.setRefreshing(progressShowed), 200);
    }

    /**
     * Показать или спрятать окошко загрузки
     *
     * @param show Если true, то показываем, false - прячем
     */
    protected void showProgress(final boolean show) {
        // Stored even when the layout is still null, so the delayed call in
        // initializeSwipeRefreshLayout can apply it later.
        progressShowed = show;
        if (mSwipeRefreshLayout != null) {
            if (show) {
                mSwipeRefreshLayout.setRefreshing(true);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Rebuilds both lists from JUser.getNotDeletedUsers. Distances come from Location.distanceTo
     * in meters and stay null for users without a usable location or when no issue point is set.
     */
    private void configureUsers() {
        mMapItemsList.clear();
        mWrappedUserList.clear();

        for (JUser user : JUser.getNotDeletedUsers()) {
            WrappedUserWithDistance wrappedUserWithDistance = new WrappedUserWithDistance(user);

            // Distance needs both issue coordinates and both user coordinates to be nonzero; any
            // zero leaves distance null and the row shows the no-distance text.
            if (mIssueLat != 0 && mIssueLon != 0 && wrappedUserWithDistance.getUser().location != null
                    && wrappedUserWithDistance.getUser().location.lat != 0.0
                    && wrappedUserWithDistance.getUser().location.lon != 0.0) {
                Location locationWithUser = new Location("");
                locationWithUser.setLatitude(wrappedUserWithDistance.getUser().location.lat);
                locationWithUser.setLongitude(wrappedUserWithDistance.getUser().location.lon);
                Location locationWithIssue = new Location("");
                locationWithIssue.setLatitude(mIssueLat);
                locationWithIssue.setLongitude(mIssueLon);
                wrappedUserWithDistance.distance = locationWithUser.distanceTo(locationWithIssue);
            }
            mWrappedUserList.add(wrappedUserWithDistance);

            // Map items do not depend on the issue point, only on the user having nonzero
            // coordinates.
            if (user.location != null && user.location.lat != 0.0
                    && user.location.lon != 0.0) {
                mMapItemsList.add(new WrappedUser(user));
            }
        }

        // Selection sort by ascending distance. Each pass moves the nearest user with a non-null
        // distance to tempList. Example: distances 500, null, 120 come out as 120, 500, null.
        if (mIssueLat != 0 && mIssueLon != 0) {
            List<WrappedUserWithDistance> tempList = new ArrayList<>();
            while (!mWrappedUserList.isEmpty()) {
                WrappedUserWithDistance tempUser = null;
                // Despite the name, maxDistance tracks the smallest distance found in this pass.
                float maxDistance = Float.MAX_VALUE;
                for (WrappedUserWithDistance wrappedUserWithDistance : mWrappedUserList) {
                    if (wrappedUserWithDistance.distance == null) continue;
                    if (wrappedUserWithDistance.distance < maxDistance) {
                        maxDistance = wrappedUserWithDistance.distance;
                        tempUser = wrappedUserWithDistance;
                    }
                }
                // No distance was smaller than the start value, so only null-distance users
                // remain; they are taken from the front and keep their original relative order at
                // the end.
                if (maxDistance == Float.MAX_VALUE) {
                    tempUser = mWrappedUserList.get(0);
                }
                tempList.add(tempUser);
                mWrappedUserList.remove(tempUser);
            }
            // The field now refers to a new ArrayList; the adapter reads the field on every call,
            // so it sees the new list after notifyDataSetChanged.
            mWrappedUserList = tempList;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Uses reflection to null the support Fragment's private mChildFragmentManager after
        // detach. Any failure, such as the field not existing, is only printed.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back press or an outside touch still reports mUserId, which is the
        // preselected or last chosen id.
        dismiss(mUserId);
    }

    /**
     * Reports the id first, then closes the dialog. Every selection handler in this class funnels
     * through here.
     */
    private void dismiss(long userId) {
        Intent intent = new Intent();
        intent.putExtra(USER_ID, userId);
        mDoneListener.onDialogDone(intent);
        dismiss();
    }

    public void goToIssueMarker() {
        if (mIssueMarker != null)
            mMapFragment.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mIssueMarker.getPosition(), 13.0f)));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Clicks on the issue marker are consumed with no dialog. For other markers, Yes parses
        // the marker snippet with Long.valueOf and reports that value as the user id.
        if (!marker.equals(mIssueMarker)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
            builder.setTitle(marker.getTitle())
                    .setMessage(getString(R.string.assigning_user_question))
                    .setPositiveButton(getActivity().getString(R.string.yes),
                            (dialog, which) -> {
                                long userID = Long.valueOf(marker.getSnippet());
                                dismiss(userID);
                            })
                    .setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                    .create().show();
        }
        // Returning true consumes the click, so the map does not show an info window or move the
        // camera.
        return true;
    }

    private void setTextToSwitchBtn() {
        // The label names the view the button switches to, not the one on screen.
        if (mMapShowed)
            mapListSwitchBtn.setText(getString(R.string.on_list));
        else
            mapListSwitchBtn.setText(getString(R.string.on_map));
    }

    private void initializeMap() {
        mIsMapLoaded = false;
        // Reuses a map fragment already in the child manager, for example after recreation, and
        // adds a new one only when none is found.
        mMapFragment = (SupportMapFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.map_container_in_assigned_users);
        if (mMapFragment == null) {
            mMapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map_container_in_assigned_users, mMapFragment).commit();
            // Runs the add at once so the new map fragment is attached before getMapAsync is
            // called on it.
            getChildFragmentManager().executePendingTransactions();
        }

        // Runs when the map is ready, which may be before or after UsersLoader finishes.
        // mMapItemsList may still be empty here; onPostExecute re-adds the items once they exist.
        mMapFragment.getMapAsync(mMap -> {
            mClusterManager = new ClusterManager<>(getActivity(), mMap);
            mClusterManager.clearItems();
            mClusterManager.cluster();
            mClusterManager.addItems(mMapItemsList);
            mUserClusterRenderer = new UsersClusterRenderer(getActivity(), mMap, mClusterManager, this);
            mClusterManager.setRenderer(mUserClusterRenderer);
            mClusterManager.setOnClusterClickListener(cluster -> {
                // Past zoom 17, markers may overlap, so a picker list of the cluster's users is
                // shown. At lower zoom the camera fits all cluster members with 50 px padding
                // instead.
                if (mMap.getCameraPosition().zoom > 17) {
                    getAlertDialogForCluster(cluster).show();
                } else {
                    LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
                    for (WrappedUser wrappedTask : cluster.getItems()) {
                        latLngBoundsBuilder.include(wrappedTask.getPosition());
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 50));
                }
                return true;
            });
            mClusterManager.setOnClusterItemClickListener(item -> {
                onClusterMarkerClick(item);
                return true;
            });

            mIsMapLoaded = true;
            // Starts with no base map; addTileOverlay then sets the map type or adds a tile
            // overlay from the stored preference.
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

            addTileOverlay(mMap);

            // GoogleMap keeps a single marker-click listener, so the call at 358 replaces this one
            // and marker clicks reach the cluster manager.
            mMap.setOnMarkerClickListener(this);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            // The cluster manager reclusters on camera changes.
            mMap.setOnCameraChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            // The my-location layer is enabled only with location permission; without it
            // getMyLocation in setUpMapButtons returns null.
            if (ApplicationPermission.LocationPermission.isAllowed()) {
                mMap.setMyLocationEnabled(true);
            }
            addIssueMarkerOnMap(mMap);
            goToIssueMarker();

            // Refreshes the list rows once the map is ready.
            usersInfoAdapter.notifyDataSetChanged();
        });

    }

    private void showMap(boolean showMap) {
        mMapShowed = showMap;
        if (showMap) {
            // The switcher has the list and the map as its two children. Checking the current
            // child id keeps repeated calls from flipping to the wrong view.
            if (mMapListViewSwitcher.getCurrentView().getId() != R.id.map_container_in_assigned_users)
                mMapListViewSwitcher.showNext();
        } else {
            if (mMapListViewSwitcher.getCurrentView().getId() != R.id.assigned_users_list)
                mMapListViewSwitcher.showPrevious();
        }
    }

    private void setUpMapButtons() {
        rootView.findViewById(R.id.locate_to_me).setOnClickListener(v -> mMapFragment.getMapAsync(map -> {
            if (map != null) {
                // Null when the location layer is off or no fix is known yet, in which case a
                // toast is shown instead of moving the camera.
                Location lastLocation = map.getMyLocation();
                if (lastLocation == null) {
                    Toast.makeText(getActivity(), getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 13.0f));
                }

            }
        }));
        rootView.findViewById(R.id.locate_to_issue_marker_btn).setOnClickListener(v -> {
            if (mIsMapLoaded)
                goToIssueMarker();
        });
    }


    private void addIssueMarkerOnMap(GoogleMap mMap) {
        // Added when either coordinate is nonzero, a looser test than the one configureUsers uses
        // for distances.
        if (mIssueLat != 0 || mIssueLon != 0) {
            mIssueMarker =
                    mMap.addMarker(new MarkerOptions().position(new LatLng(mIssueLat, mIssueLon))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_task_red)));
        }
    }

    /**
     * Entries of pref_map_type_array map by index: 0 and 1 add custom tile providers, and 2 to 5
     * pick the normal, hybrid, satellite and terrain base maps. Index 2 is the default.
     */
    public void addTileOverlay(GoogleMap mMap) {

        if (mMapTypes == null)
            mMapTypes = getResources().getStringArray(R.array.pref_map_type_array);
        SharedPreferences sp = MyApp.getInstance().getDefaultPreferences();
        String currentMapType = sp.getString(Constants.PREFERENCES_KEY_MAP_TYPE, mMapTypes[2]);
        // Removes the previous overlay so repeated calls do not stack tile layers.
        if (mTileOverlay != null) mTileOverlay.remove();
        if (currentMapType.equals(mMapTypes[0])) {
            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new DraralorTileProvider()));
        } else if (currentMapType.equals(mMapTypes[1])) {
            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new OpenStreetMapTileProvider()));
        } else if (currentMapType.equals(mMapTypes[2])) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mTileOverlay = null;
        } else if (currentMapType.equals(mMapTypes[3])) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mTileOverlay = null;
        } else if (currentMapType.equals(mMapTypes[4])) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mTileOverlay = null;
        } else if (currentMapType.equals(mMapTypes[5])) {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            mTileOverlay = null;
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mTileOverlay = null;
            MyApp.getInstance().getDefaultPreferences().edit().putString(Constants.PREFERENCES_KEY_MAP_TYPE, mMapTypes[2]).apply();
        }
    }

    private MaterialDialog.Builder getAlertDialogForCluster(Cluster<WrappedUser> cluster) {

        // One label per cluster member, taken from WrappedUser.toString.
        CharSequence[] items = new CharSequence[cluster.getSize()];
        int i = 0;
        for (WrappedUser t : cluster.getItems()) {
            items[i++] = t.toString();
        }
        return new MaterialDialog.Builder(getActivity())
                .items(items)
                .itemsCallback((dialog, itemView, which, text) -> {
                    // Maps the picked index back through a second iteration of getItems, which
                    // relies on the collection returning its items in the same order as when the
                    // labels were built.
                    onClusterMarkerClick((WrappedUser) cluster.getItems().toArray()[which]);
                    dialog.dismiss();
                });
    }

    /**
     * Asks for confirmation with the user's name as the title; Yes reports that user's id and
     * closes this dialog.
     */
    private void onClusterMarkerClick(WrappedUser userPerformed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder.setTitle(userPerformed.getUser().getName()).setMessage(getString(R.string.assigning_user_question))
                .setPositiveButton(
                        getActivity().getString(R.string.yes),
                        (dialog, which) -> dismiss(userPerformed.getUser().getId()))
                .setNegativeButton(
                        getActivity().getString(R.string.cancel),
                        (dialog, which) -> dialog.dismiss())
                .create().show();
    }


    @Override
    public String getUrlForAdditionalImage(WrappedUser item) {
        // Small user photo URL, used by the map fragment when building marker bitmaps.
        return PhotoUrlFactory.getUrlForSmallUserPhoto(item.getUser().getId());
    }

    @Override
    public void showDetail(WrappedUser item) {

    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        return false;
    }

    /**
     * Returns null when the user has no location or its date is 0, so callers must handle a
     * missing marker.
     */
    @Override
    public MarkerOptions getMarkerOptions(WrappedUser wrappedItem) {
        JUser user = wrappedItem.getUser();
        MarkerOptions options = null;
        if (user.location != null && user.location.date != 0) {
            LatLng latLng = new LatLng(user.location.lat, user.location.lon);
            options = new MarkerOptions()
                    .position(latLng)
                    .title(user.getName())
                    .snippet(wrappedItem.getLastKnownLocationDate(getContext()))
                    .icon(BitmapDescriptorFactory.fromBitmap(MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(getContext(), wrappedItem.getUser(), true)))
                    .anchor(0.5f, 0.5f);
        }
        return options;

    }

    @Override
    public Long getItemId(WrappedUser item) {
        return item.getUser().id;
    }

    @Override
    public Bitmap getMarkerBitmap(WrappedUser wrappedItem, Bitmap userShortPhoto) {
        return MarkerBitmapCreator.getMarkerBitmap(MyApp.getInstance(), wrappedItem.getUser(), userShortPhoto);
    }

    private UsersInfoAdapter usersInfoAdapter = new UsersInfoAdapter();

    /**
     * Reads mWrappedUserList afresh on every call, so replacing the list in configureUsers only
     * takes effect after notifyDataSetChanged.
     */
    private class UsersInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mWrappedUserList.size();
        }

        @Override
        public Object getItem(int i) {
            return mWrappedUserList.get(i);
        }


        @Override
        public long getItemId(int position) {
            return mWrappedUserList.get(position).getUser().getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated only when no recycled view is supplied; the ViewHolder stored
            // in the tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.user_list_activity_item, parent, false);
                holder = new ViewHolder();
                holder.findViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.fillViews(mWrappedUserList.get(position));
            return convertView;
        }

        private class ViewHolder {
            CircleImageView userPhoto;
            ImageView goInsideUser;
            TextView fioText;
            TextView issuesCount;
            TextView distance;
            RadioButton selectedUserRadioButton;

            protected void findViews(View vi) {
                userPhoto = (CircleImageView) vi.findViewById(R.id.assigned_user_photo);
                goInsideUser = (ImageView) vi.findViewById(R.id.go_inside_user);
                fioText = (TextView) vi.findViewById(R.id.fio);
                issuesCount = (TextView) vi.findViewById(R.id.issues_count);
                distance = (TextView) vi.findViewById(gs.geo4.me.R.id.distance);
                selectedUserRadioButton = (RadioButton) vi.findViewById(R.id.selected_user_radio_button);
            }

            protected void fillViews(final WrappedUserWithDistance wrappedUser) {
                fioText.setText(wrappedUser.getUser().getName());
                // The label string is joined directly to the count, so any separator must come
                // from the resource.
                issuesCount.setText(getString(R.string.assigned_issues) + wrappedUser.getUser().getIssuesCount());

                String distanceString;
                if (wrappedUser.distance != null) {
                    // A non-null distance means configureUsers saw a location, so location.date is
                    // safe to read here. Commas in the distance text are replaced with dots.
                    distanceString = DistanceMeasure.getStringForDistance(wrappedUser.distance).replace(",", ".")
                            + ", " + DateFormatter.formatDateSimplified(wrappedUser.getUser().location.date);
                } else {
                    distanceString = getString(R.string.no_distance);
                }
                distance.setText(distanceString);

                StatusOptions.setIconForUser(userPhoto, wrappedUser.getUser(), true);

                // The check state and click listener are set on every bind because recycled rows
                // can carry another user's state.
                selectedUserRadioButton.setChecked(wrappedUser.getUser().getId() == mUserId);
                selectedUserRadioButton.setOnClickListener(v -> {
                    mUserId = wrappedUser.getUser().id;
                    dismiss(mUserId);
                });

                // Opens the user's details without closing this dialog or changing the selection.
                goInsideUser.setOnClickListener(v -> startActivity(
                        UserActivity.getIntent(getActivity(), wrappedUser.getUser())));
            }

        }

    }

    /**
     * Returns the exception instead of throwing, so the error can be shown on the main thread in
     * onPostExecute.
     */
    private class UsersLoader extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Offline, nothing is fetched and the users already stored locally are shown,
                // flagged as cached.
                if (MyApp.getInstance().isNetworkStateOnline()) {
                    List<JUser> usersList = Rest.issues.getUsersByCircle(MyApp.getCurrentCircleId());
                    JUser.saveList(usersList);
                    isDataCached = false;
                } else isDataCached = true;
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // The fragment may already be detached when the task completes, and touching views or
            // resources then would fail.
            if (isAdded()) {
                showProgress(false);
                if (isDataCached) cachedDataNotificationLayout.setVisibility(View.VISIBLE);
                else cachedDataNotificationLayout.setVisibility(View.GONE);
                if (mListView.getEmptyView() == null) mListView.setEmptyView(emptyView);
                // On error the lists are not rebuilt, so earlier rows and markers stay on screen.
                if (e != null) {
                    Exc.showErrorDialog(getActivity(), e);
                } else {
                    configureUsers();
                    // Null while the map is still loading; in that case the map callback adds
                    // mMapItemsList itself when it runs.
                    if (mClusterManager != null) {
                        mClusterManager.clearItems();
                        mClusterManager.addItems(mMapItemsList);
                        mClusterManager.cluster();
                    }
                    usersInfoAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Distance in meters to the issue point, or null when either point lacks usable coordinates.
     */
    private class WrappedUserWithDistance extends WrappedUser {

        public WrappedUserWithDistance(JUser user) {
            super(user);
        }

        Float distance;

    }

}
