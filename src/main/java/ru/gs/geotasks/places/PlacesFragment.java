/*
 * Shows the places of the current circle both as a list and on a map, filling the hooks that
 * MapListFragment calls. When online, backgroundDownload fetches places from the server, saves
 * them locally and registers every locally stored place with TrackerManager as a tracking region.
 * When offline, it reads the stored places instead. After each successful load, the old radius
 * circles are removed and one circle is drawn per place. Row and marker actions open
 * PlaceActivity, and the list reloads when PlaceActivity's result asks for it.
 */
package ru.gs.geotasks.places;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.map_fragments.MapListFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.enums.UseFeature;
import ru.gs.draralor.tracker.db.entity.TrackerPlace;

public class PlacesFragment extends MapListFragment<JPlace> implements PlacesAdapter.OnPlaceLocateListener {

    public static final String PLACES_DATA_CHANGED = "places_data_changed";
    public static final String PLACES_DATA = "places_data";
    private final int PLACE_RESULT_CODE = 30;
    private final int PLACE_REQUEST_CODE = 31;
    private List<Circle> circleList = new ArrayList<>();

    @Override
    public String getTitle() {
        // The count is mItems.size() at the moment the title is requested.
        return getString(R.string.title_places) + ": " + mItems.size();
    }

    @Override
    public String getSubTitle() {
        // No subtitle while online; offline it shows the source_offline text.
        return MyApp.getInstance().isNetworkStateOnline() ? null : getString(R.string.source_offline);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                loadData();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    protected Drawable getDrawableForEmptyView() {
        return getActivity().getResources().getDrawable(R.drawable.ic_places);
    }

    @Override
    protected boolean isFloatingButtonVisible() {
        return true;
    }

    @Override
    protected void startCreatingNewItem() {
        // Started on the activity, so the result goes to the activity's onActivityResult, not
        // straight to this fragment.
        getActivity().startActivityForResult(PlaceActivity.getIntentForNew(getActivity()), PLACE_REQUEST_CODE);
    }

    @Override
    protected List<JPlace> getSeparatedItems(List<JPlace> itemList) {
        // Rows use the loaded list unchanged, and so do the map markers below.
        return itemList;
    }

    @Override
    protected List<JPlace> getMarkersForMap(List<JPlace> itemList) {
        return itemList;
    }

    @Override
    protected List<JPlace> backgroundDownload() throws Exception {
        List<JPlace> bestList;
        if(MyApp.getInstance().isNetworkStateOnline()) {
            // Exceptions from the request or from saving propagate to the caller of
            // backgroundDownload.
            bestList = Rest.issues.getPlacesByCircle(MyApp.getCurrentCircleId());
            JPlace.saveList(bestList);
            List<TrackerPlace> trackerPlaceList = new LinkedList<>();
            // The tracker gets every place read back from local storage after saving, not the
            // downloaded list itself.
            List<JPlace> placeList = JPlace.listAll(JPlace.class);
            for (JPlace jPlace : placeList) {
                // Each tracker place is keyed by the local id as a string and carries the place's
                // centre, its radius and the current sender id.
                trackerPlaceList.add(new TrackerPlace(String.valueOf(jPlace.getId()), jPlace.getPosition().latitude, jPlace.getPosition().longitude, jPlace.getRadius(), UseFeature.UNKNOWN, MyApp.getTrackingManager().getCurrentSenderId()));
            }
            TrackerManager.setPlaces(trackerPlaceList, MyApp.getTrackingManager().getCurrentSenderId());
        } else {
            bestList = JPlace.getPlaces();
        }
        return bestList;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new PlacesAdapter(getActivity(), this, this);
    }

    @Override
    protected void onSuccessfullyLoaded() {
        // Circles from the previous load are removed first, so repeated loads do not stack copies
        // on the map.
        for (Circle circle : circleList) {
            circle.remove();
        }
        circleList.clear();
        for (JPlace place : mItems) {
            // Each circle is added once the map is available and kept in circleList so the next
            // load can remove it.
            baseMapFragment.getMapAsync(googleMap -> circleList.add(googleMap.addCircle(place.getCircleOptions(getActivity()))));
        }
    }

    @Override
    protected void clearAdapter() {
        ((PlacesAdapter) mAdapter).clear();
    }

    @Override
    protected void setItemsToAdapter(List<JPlace> itemList) {
        ((PlacesAdapter) mAdapter).addAll(itemList);
    }

    @Override
    public void showDetail(JPlace item) {
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(PlaceActivity.getIntentForBrowse(getActivity(), item.getName(), item.getId()), PLACE_REQUEST_CODE);
    }

    @Override
    public MarkerOptions getMarkerOptions(JPlace item) {
        return item.getMarkerOptions();
    }

    @Override
    public Long getItemId(JPlace item) {
        return item.getId();
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        // The location layer starts at once on a tablet in landscape or when the map view is
        // already showing.
        return MyApp.isTabletInLandScapeMode() || mMapShowed;
    }

    @Override
    public void onPlaceLocate(JPlace place) {
        // If the list is showing, it switches to the map view before moving the map to the place's
        // position.
        if (!mMapShowed) {
            tasksViewStyleChanged();
        }
        baseMapFragment.locateOnMarker(place.getPosition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For an OK result, the list reloads and the base handler runs only when
        // update_list_after_exit is true; any other result code goes straight to the base handler.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                boolean loadData = data.getBooleanExtra("update_list_after_exit", false);
                if (loadData) {
                    loadData();
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(Object item, View view) {
        // Details open only when online; offline a long toast appears instead.
        if(!MyApp.getInstance().isNetworkStateOnline()) {
            Toast.makeText(getActivity(), getString(R.string.exception_no_connection), Toast.LENGTH_LONG).show();
        } else {
            showDetail((JPlace)item);
        }
    }
}
