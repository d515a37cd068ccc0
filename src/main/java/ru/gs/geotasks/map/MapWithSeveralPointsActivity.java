/*
 * Abstract map screen that shows one or more points passed in its launching Intent and, in edit
 * mode, lets the hosted map fragment change them. The static getIntent variants pack parallel
 * lists of positions, titles and zooms, plus a selected index and the edit flag. onCreate unpacks
 * these into JIssuePoint items, hands them to the BaseMapFragment and may center the camera on the
 * selected one. The activity then acts as the fragment's callback, building draggable markers with
 * a subclass-supplied icon. Home, save and back finish through the AddressSetterMapFragment in
 * edit mode and close the activity otherwise.
 */
package ru.gs.geotasks.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.map_fragments.AddressSetterMapFragment;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.nav.DeepNavigationActivity;
import ru.gs.geotasks.tables.JIssuePoint;

public abstract class MapWithSeveralPointsActivity extends DeepNavigationActivity implements AddressSetterMapFragment.AddressSetterMapFragmentInteraction, BaseMapFragment.BaseMapFragmentInteraction<JIssuePoint> {

    /**
     * Means no point is selected, so onCreate does not move the camera.
     */
    private static final int UNSELECTED_POINT_POSITION = -1;
    public static final String MARKER_LAT_LNG_LIST = "marker_lat_lng";
    public static final String MARKER_TITLE_LIST = "marker_title";
    public static final String MARKER_ZOOM_LIST = "marker_zoom";
    public static final String SELECTED_ITEM_POSITION = "SELECTED_ITEM_POSITION";
    public static final String EDIT_MAP_MODE = "edit_map_mode";
    public static final int REQUEST_CODE = 300;
    
    protected boolean isEditMode;
    private BaseMapFragment mapFragment;


    /**
     * Wraps one point into single-element lists and selects index 0 so the camera centers on it. A
     * null title leaves the title list empty, which gives the point a null address in onCreate.
     */
    public static Intent getIntent(Class<? extends MapWithSeveralPointsActivity> mapActivityClass, LatLng latLng, String title, Integer zoom, boolean isEditMode) {
        ArrayList<LatLng> latLngList = new ArrayList<>();
        latLngList.add(latLng);
        ArrayList<String> titleList = new ArrayList<>();
        if (title != null){
            titleList.add(title);
        }
        ArrayList<Integer> zoomList = new ArrayList<>();
        zoomList.add(zoom);
        return getIntent(mapActivityClass, latLngList, titleList, zoomList, 0, isEditMode);
    }

    public static Intent getIntent(Class<? extends MapWithSeveralPointsActivity> mapActivityClass, LatLng latLng, String title, boolean isEditMode) {
        // Same as the overload above, using BaseMapFragment.DEFAULT_ZOOM as the zoom.
        return getIntent(mapActivityClass, latLng, title, BaseMapFragment.DEFAULT_ZOOM, isEditMode);
    }


    /**
     * The lists are parallel by index: onCreate reads title i and zoom i for position i. So
     * titleList must be empty or as long as latLngList, and zoomList must be as long as
     * latLngList. selectedItemPosition must be -1 or a valid index.
     */
    public static Intent getIntent(Class<? extends MapWithSeveralPointsActivity> mapActivityClass,
                                   ArrayList<LatLng> latLngList,
                                   ArrayList<String> titleList,
                                   ArrayList<Integer> zoomList,
                                   int selectedItemPosition,
                                   boolean isEditMode) {
        Intent intent = new Intent(MyApp.getInstance(), mapActivityClass);
        intent.putExtra(EDIT_MAP_MODE, isEditMode);
        intent.putParcelableArrayListExtra(MARKER_LAT_LNG_LIST, latLngList);
        intent.putStringArrayListExtra(MARKER_TITLE_LIST, titleList);
        intent.putIntegerArrayListExtra(MARKER_ZOOM_LIST, zoomList);
        intent.putExtra(SELECTED_ITEM_POSITION, selectedItemPosition);
        return intent;
    }

    /**
     * Carries only the edit flag; with no position extra, onCreate builds an empty point list and
     * getZoomList returns an empty list.
     */
    public static Intent getIntentWithoutPoint(Class<? extends MapWithSeveralPointsActivity> mapActivityClass, boolean isEditMode){
        Intent intent = new Intent(MyApp.getInstance(), mapActivityClass);
        intent.putExtra(EDIT_MAP_MODE, isEditMode);
        return intent;
    }

    public static Intent getIntent(Class<? extends MapWithSeveralPointsActivity> mapActivityClass,
                                   ArrayList<LatLng> latLngList,
                                   ArrayList<String> titleList,
                                   ArrayList<Integer> zoomList,
                                   boolean isEditMode) {
        // Multi-point form with no selection, so onCreate does not move the camera.
        return getIntent(mapActivityClass, latLngList,titleList, zoomList, UNSELECTED_POINT_POSITION, isEditMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ArrayList<LatLng> positionList = getIntent().getParcelableArrayListExtra(MARKER_LAT_LNG_LIST);
        ArrayList<String> addressesList = getIntent().getStringArrayListExtra(MARKER_TITLE_LIST);
        ArrayList<Integer> zoomList = getIntent().getIntegerArrayListExtra(MARKER_ZOOM_LIST);
        int selectedItemPosition = getIntent().getIntExtra(SELECTED_ITEM_POSITION, UNSELECTED_POINT_POSITION);
        // When the extras are absent, isEditMode defaults to false and the selection defaults to
        // -1.
        isEditMode = getIntent().getBooleanExtra(EDIT_MAP_MODE, false);

        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.location));

        if (this.isEditMode){
            // The map fragment in this layout must be an AddressSetterMapFragment, because every
            // edit-mode branch below casts it to that type.
            setContentView(R.layout.issue_map_layout_edit);
        }else{
            setContentView(R.layout.issue_map_layout);
        }

        setUpDrawer(false);

        LinkedList<JIssuePoint> pointsList = new LinkedList<>();
        if (positionList != null) {
            long baseId = System.currentTimeMillis();
            for (int i = 0; i < positionList.size(); i++){
                // Every point built in this loop takes its id from the current time plus its
                // index, so points in this list get distinct ids.
                JIssuePoint issuePoint = new JIssuePoint(baseId + i,
                        positionList.get(i),
                        addressesList.isEmpty() ? null : addressesList.get(i),
                        zoomList.get(i));
                pointsList.add(issuePoint);
            }
        }

        mapFragment = (BaseMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.setupFragment(this);
        // On a fresh start, or on any start in view mode, the intent points are pushed to the
        // fragment; in edit mode after a recreation they are not pushed again.
        if (savedInstanceState == null || !isEditMode) {
            mapFragment.setMarkersData(pointsList);

            if (selectedItemPosition != UNSELECTED_POINT_POSITION){
                // Example: the single-point getIntent sets position 0, so the first point is
                // looked up and, once the map is ready, the camera jumps to its LatLng at its
                // stored zoom.
                final JIssuePoint mSelectedPoint = pointsList.get(selectedItemPosition);
                if (mSelectedPoint != null && mSelectedPoint.getPosition() != null){
                    mapFragment.getMapAsync(googleMap -> {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mSelectedPoint.getLatLng(), mSelectedPoint.getZoom()));
                    });
                }
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveChanges();
                return true;
            case R.id.use_my_location:
                // In view mode this item is hidden by onCreateOptionsMenu; a selection is still
                // consumed with no action.
                if (isEditMode) {
                    ((AddressSetterMapFragment) mapFragment).useMyLocation();
                }
                return true;

            case R.id.save:
                saveChanges();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.address_setter_fragment_menu, menu);
        // View mode hides the location and save actions of the inflated menu.
        if (!isEditMode){
            menu.findItem(R.id.use_my_location).setVisible(false);
            menu.findItem(R.id.save).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {

        // In edit mode, back is routed to the fragment's finishActivity instead of the default
        // handling, the same path that home and save take.
        if (isEditMode){
            ((AddressSetterMapFragment) mapFragment).finishActivity();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Shared by home and save: edit mode ends through the fragment, and view mode simply finishes.
     */
    private void saveChanges() {
        if (isEditMode) {
            ((AddressSetterMapFragment) mapFragment).finishActivity();
        }else {
            finish();
        }
    }

    /**
     * Subclasses supply the icon used for every marker built by getMarkerOptions.
     */
    protected abstract BitmapDescriptor getIconForMarker();

    @Override
    public void showDetail(JIssuePoint item) {
        //Nothing to do here
    }

    @Override
    public MarkerOptions getMarkerOptions(JIssuePoint item) {
        // Markers are draggable and anchored at the icon's bottom center, so the icon's tip sits
        // on the point. The title is the point's address, which is null when no title was passed.
        return new MarkerOptions().title(item.address).position(item.getLatLng()).icon(getIconForMarker()).draggable(true).anchor(0.5f, 1.0f);
    }

    @Override
    public Long getItemId(JIssuePoint item) {
        return item.id;
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        // Always asks the fragment to set up its location layer at the start.
        return true;
    }

    @Override
    public List<Integer> getZoomList() {
        // Reads the zoom extra afresh from the intent and returns an empty list when it was never
        // put.
        ArrayList<Integer> result = getIntent().getIntegerArrayListExtra(MARKER_ZOOM_LIST);
        return result == null? new ArrayList<>(): result;
    }
}
