/*
 * Loads a list of items off the main thread and shows them both as list rows and as map markers,
 * switching between a full-screen progress view, the list, an empty view and an error view.
 * loadData cancels any running DataLoader and starts a new one; its onPostExecute stores the
 * result in mItems, records dataLoaderStatus and, when the fragment is added, fills the adapter
 * and markers or shows the error. When the view is rebuilt, fillViews reads dataLoaderStatus to
 * apply results that arrived while it was gone. Subclasses supply the adapter, the download and
 * how items are picked for the list and for the map. On phones the options menu toggles between
 * list and map; on tablets the map is shown after loading and the toggle is hidden.
 */
package ru.gs.geotasks.map.map_fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseRecyclerViewAdapter;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.nav.container.UpdatableContentFragment;
import ru.gs.geotasks.tables.ErrorMessage;
import ru.gs.geotasks.utils.ExtensionsKt;
import ru.gs.geotasks.utils.GPlayServicesUtil;
import ru.gs.geotasks.utils.exceptions.Exc;

public abstract class MapListFragment<T extends OwnClusterItem> extends UpdatableContentFragment implements SwipeRefreshLayout.OnRefreshListener,
        BaseRecyclerViewAdapter.OnItemClickListener, BaseMapFragment.BaseMapFragmentInteraction<T> {

    /**
     * Values of dataLoaderStatus. 4 marks a successful load that finished while the fragment was
     * not added, so its view work is replayed by configureViewByDataLoaderStatus on the next
     * fillViews.
     */
    public static final int DATA_LOADING_RIGHT_NOW = 1;
    public static final int DATA_LOADED_SUCCESSFULLY = 2;
    public static final int DATA_LOADED_SUCCESSFULLY_WITHOUT_VIEW_TOUCHING = 4;
    public static final int DATA_LOADED_WITH_ERROR = 3;

    /**
     * Full download result, replaced as a whole by onPostExecute; getSeparatedItems derives the
     * list rows from it and getMarkersForMap the markers.
     */
    protected List<T> mItems = new ArrayList<>();
    protected boolean isSuccessfullyLoaded = false;
    /**
     * On phones, whether the map is showing; kept on the fragment instance, so fillViews restores
     * the same mode when the view is recreated.
     */
    protected boolean mMapShowed;
    protected ErrorMessage errorMessage;
    /**
     * Non-null means the last load failed; refreshListEmptyView then shows the error child of the
     * switcher instead of the empty child.
     */
    protected String errorText;
    protected int dataLoaderStatus;
    protected BaseMapFragment<T> baseMapFragment;
    protected LinearLayoutManager linearLayoutManager;
    private View mainDataView;
    private View startProgressView;

    /**
     * Child 0 is the empty view and child 1 the error view, as refreshListEmptyView relies on.
     */
    private ViewSwitcher mErrorEmptyViewSwitcher;

    protected View mMapContainer;

    protected MapListFragment<T>.DataLoader dataLoader;

    protected RecyclerView.Adapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Last value given to showProgress; initializeProgressViews uses it to restore the swipe
     * spinner after view recreation.
     */
    private boolean progressShowed = true;
    /**
     * Phone menu flags; they start in list mode, so the map button shows and the list button does
     * not.
     */
    private boolean showMapBtn = true;
    private boolean showListBtn = false;
    private boolean showBbox = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCircleUpdated(long newCircleId) {
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // createAdapter must run first: setItemsToAdapter fills it and fillViews attaches mAdapter
        // to the RecyclerView.
        View rootView = inflater.inflate(R.layout.fragment_map_list, container, false);
        createAdapter();
        setItemsToAdapter(getSeparatedItems(mItems));
        fillViews(rootView);
        setUpMapIfNeeded();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A running loader means the new view starts in progress state; a finished one gets its
        // final state and reloads only if nothing was kept in mItems, for example after an error.
        if (dataLoader != null) {
            switch (dataLoader.getStatus()) {
                case RUNNING:
                    prepareViewBeforeLoading();
                    break;
                case FINISHED:
                    prepareViewAfterLoading();
                    if (mItems.isEmpty())
                        loadData();
                    break;
            }
        } else {
            // First view creation: nothing loaded yet, so start the first load.
            loadData();
        }
    }

    protected abstract void createAdapter();

    protected abstract void setItemsToAdapter(List<T> items);

    protected abstract void clearAdapter();

    protected abstract void startCreatingNewItem();

    protected abstract boolean isFloatingButtonVisible();

    protected abstract Drawable getDrawableForEmptyView();

    protected abstract void onSuccessfullyLoaded();

    protected abstract List<T> backgroundDownload() throws Exception;

    protected abstract List<T> getSeparatedItems(List<T> list);

    protected abstract List<T> getMarkersForMap(List<T> list);

    protected void fillViews(View rootView) {
        mErrorEmptyViewSwitcher = (ViewSwitcher) rootView.findViewById(gs.geo4.me.R.id.empty_list_view_switcher);
        // The switcher must be found before this call, since configureViewByDataLoaderStatus
        // refreshes it.
        configureViewByDataLoaderStatus();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.map_list_recycler_view);
        mRecyclerView.setAdapter(mAdapter);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        initializeProgressViews(rootView);
        ((TextView) mErrorEmptyViewSwitcher.findViewById(R.id.empty_view)).setCompoundDrawablesWithIntrinsicBounds(null,
                getDrawableForEmptyView(), null, null);
        mMapContainer = rootView.findViewById(R.id.map_container);

        // Restores phone mode and keeps the flags in step: with mMapShowed true, showMapBtn and
        // showBbox become false and showListBtn true.
        if (!MyApp.isTablet()) {
            showMap(mMapShowed);
            showMapBtn = !mMapShowed;
            showBbox = !mMapShowed;
            showListBtn = mMapShowed;
        }
        FloatingActionButton fab_btn = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
        if (isFloatingButtonVisible()) {
            fab_btn.setOnClickListener(v -> startCreatingNewItem());
        } else {
            fab_btn.setVisibility(View.GONE);
        }
        initRefreshButton();
        // A finished load with no list rows reveals the empty or error switcher.
        if (dataLoaderStatus != DATA_LOADING_RIGHT_NOW && getSeparatedItems(mItems).isEmpty()) {
            showErrorEmptyViewSwitcher();
            refreshListEmptyView();
        }
    }

    /**
     * Applies a load result that arrived while the view did not exist. An error clears stale rows
     * and markers and uses a generic message; a deferred success runs the fill it skipped. Plain
     * success needs nothing here because onCreateView already refilled the adapter from mItems.
     */
    private void configureViewByDataLoaderStatus() {
        switch (dataLoaderStatus) {
            case DATA_LOADED_SUCCESSFULLY:
                //nothing to do
                break;
            case DATA_LOADED_WITH_ERROR:
                clearAdapter();
                mItems.clear();
                if (baseMapFragment != null)
                    baseMapFragment.clearData();
                errorText = getString(R.string.errors_during_loading);
                break;
            case DATA_LOADED_SUCCESSFULLY_WITHOUT_VIEW_TOUCHING:
                actionsAfterDataLoadedSuccessfully();
                break;
        }
        if (dataLoaderStatus == DATA_LOADED_WITH_ERROR || dataLoaderStatus == DATA_LOADED_SUCCESSFULLY_WITHOUT_VIEW_TOUCHING) {
            if (MyApp.isTablet()) {
                showMap(true);
            }
            invalidateActionBar();
            refreshListEmptyView();
            // Called for both the error and the deferred-success outcome.
            onSuccessfullyLoaded();
        }
    }

    protected void initializeProgressViews(View rootView) {
        mainDataView = rootView.findViewById(R.id.fragment_map_list_main_data);
        startProgressView = rootView.findViewById(gs.geo4.me.R.id.common_progress_view_container);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.app_default_color));
        // While loading with earlier items present, the list stays visible under the swipe
        // spinner; with no items the start progress view is left as the layout has it.
        if (dataLoaderStatus == DATA_LOADING_RIGHT_NOW) {
            if (!mItems.isEmpty()) {
                hideStartProgress();
                mSwipeRefreshLayout.setRefreshing(progressShowed);
            }
        } else {
            hideStartProgress();
        }
    }

    private void showStartProgress() {
        mainDataView.setVisibility(View.GONE);
        startProgressView.setVisibility(View.VISIBLE);
    }

    private void hideStartProgress() {
        mainDataView.setVisibility(View.VISIBLE);
        startProgressView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onPause() {
        Log.d("me", "map list onPause");
        // Stores the camera position through MyApp once the map is ready.
        if (baseMapFragment != null) {
            baseMapFragment.getMapAsync(googleMap -> {
                MyApp.saveMapCameraTarget(googleMap);
            });
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only when the navigation drawer is closed.
        if (!hostNavigation.isDrawerOpen()) {
            inflater.inflate(R.menu.map_list_menu, menu);
            MenuItem mapBtn = menu.findItem(R.id.tasks_on_map);
            MenuItem listBtn = menu.findItem(R.id.tasks_by_list);
            if (MyApp.isTablet()) {
                mapBtn.setVisible(false);
                listBtn.setVisible(false);
                // Tablets show list and map together, so the toggles are hidden and refresh gets
                // the freed action slot.
                menu.findItem(R.id.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                mapBtn.setVisible(showMapBtn);
                listBtn.setVisible(showListBtn);
                mapBtn.setOnMenuItemClickListener(menuItemClickListener);
                listBtn.setOnMenuItemClickListener(menuItemClickListener);
            }
        }
    }

    /**
     * Switches only when Google Play services are available. Every flag is flipped together, so
     * showMapBtn and showBbox stay equal to !mMapShowed and showListBtn to mMapShowed.
     */
    protected void tasksViewStyleChanged() {
        if (GPlayServicesUtil.checkIfGServicesAvailable(getActivity())) {
            mMapShowed = !mMapShowed;
            showMap(mMapShowed);
            showListBtn = !showListBtn;
            showBbox = !showBbox;
            showMapBtn = !showMapBtn;
            getActivity().invalidateOptionsMenu();
            // The my-location layer follows map visibility when location permission is granted.
            if (ApplicationPermission.LocationPermission.isAllowed())
                baseMapFragment.getMapAsync(googleMap -> googleMap.setMyLocationEnabled(mMapShowed));
        }
    }

    /**
     * With no items, progress is the full-screen start view; with items, the swipe spinner runs
     * over the existing rows so they stay visible.
     */
    protected void showProgress(boolean show) {
        progressShowed = show;
        if (mItems.isEmpty()) {
            if (show) {
                showStartProgress();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                hideStartProgress();
            }
        } else {
            if (show) {
                mSwipeRefreshLayout.setRefreshing(true);
            } else {
                hideStartProgress();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    protected void showMap(boolean show) {
        invalidateActionBar();
        mMapShowed = show;
        if (show) {
            mMapContainer.setVisibility(View.VISIBLE);
        } else {
            mMapContainer.setVisibility(View.GONE);
        }
        if (!MyApp.isTablet()) {
            // On phones pull-to-refresh is disabled while the map replaces the list.
            mSwipeRefreshLayout.setEnabled(!show);
        }
    }

    protected void setUpMapIfNeeded() {
        // Reuses a map fragment the child fragment manager already holds; otherwise adds one and
        // runs the transaction at once so it is attached before setupMapFragment.
        baseMapFragment = (BaseMapFragment<T>) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (baseMapFragment == null) {
            baseMapFragment = createMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map_container, baseMapFragment).commit();
            getChildFragmentManager().executePendingTransactions();
        }
        setupMapFragment();
        // Items kept from an earlier load are pushed to the map once it is ready.
        if (!mItems.isEmpty()) {
            baseMapFragment.getMapAsync(googleMap -> {
                baseMapFragment.setMarkersData(getMarkersForMap(mItems));
                onSuccessfullyLoaded();
                setupMapFragment();
            });
        }
    }

    protected void setupMapFragment() {
        baseMapFragment.setupFragment(this);
    }

    protected BaseMapFragment<T> createMapFragment() {
        return new BaseMapFragment<>();
    }

    @Override
    public void onItemClick(Object item, View view) {
    }

    @Override
    public boolean onItemLongClick(Object item) {
        return true;
    }

    protected boolean dataIsLoading() {
        // True while the task is pending or running.
        return dataLoader != null && dataLoader.getStatus() != AsyncTask.Status.FINISHED;
    }

    protected void loadData() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old loader
        // cannot overwrite mItems afterwards.
        if (dataLoader != null)
            dataLoader.cancel(true);
        dataLoader = new DataLoader();
        dataLoader.execute();
    }

    /**
     * Non-static inner task. It holds the fragment and sets mItems on the main thread once the
     * download finishes.
     */
    public class DataLoader extends AsyncTask<Void, Void, Exception> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these callbacks.
         */
        private List<T> loadedItems;

        @Override
        protected void onPreExecute() {
            prepareViewBeforeLoading();
            dataLoaderStatus = DATA_LOADING_RIGHT_NOW;
            isSuccessfullyLoaded = false;
            Log.i("DataLoader", "onPreExecute");
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Exceptions are returned, not thrown, so onPostExecute can report them on the main
            // thread.
            Exception error = null;
            try {
                loadedItems = backgroundDownload();
            } catch (Exception e) {
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // On error mItems keeps its previous contents.
            if (error == null)
                mItems = loadedItems;
            if (error != null) {
                dataLoaderStatus = DATA_LOADED_WITH_ERROR;
            } else {
                dataLoaderStatus = DATA_LOADED_SUCCESSFULLY;
            }
            // Detached: only the status is recorded; a success becomes 4 for replay, while an
            // error stays 3 and later gets the generic message.
            if (!isAdded()) {
                if (dataLoaderStatus != DATA_LOADED_WITH_ERROR)
                    dataLoaderStatus = DATA_LOADED_SUCCESSFULLY_WITHOUT_VIEW_TOUCHING;
            } else {
                if (error != null) {
                    errorMessage = Exc.format(error);
                    errorText = errorMessage.getParsedError();
                    showErrorEmptyViewSwitcher();
                } else {
                    actionsAfterDataLoadedSuccessfully();
                }
                prepareViewAfterLoading();
            }
        }
    }

    /**
     * The switcher has two children, so showNext toggles them; for example child 0 showing with
     * errorText set leads to showNext and child 1.
     */
    private void refreshListEmptyView() {
        if (errorText == null) {
            if (mErrorEmptyViewSwitcher.getDisplayedChild() != 0)
                mErrorEmptyViewSwitcher.showNext();
        } else {
            ((TextView) mErrorEmptyViewSwitcher.findViewById(R.id.empty_view_error)).setText(errorText);
            if (mErrorEmptyViewSwitcher.getDisplayedChild() != 1)
                mErrorEmptyViewSwitcher.showNext();
        }
    }

    private void initRefreshButton() {
        TextView refreshTextView = ((TextView) mErrorEmptyViewSwitcher.findViewById(R.id.update_after_exc));
        SpannableString content = new SpannableString(getString(R.string.refresh));
        // Underlines the whole text, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        refreshTextView.setText(content);
        refreshTextView.setOnClickListener(v -> loadData());
    }

    /**
     * Clears then refills both adapter and markers, so rows from the previous load never remain;
     * an empty row list shows the empty view, since errorText was reset to null.
     */
    private void actionsAfterDataLoadedSuccessfully() {
        List<T> separatedList = getSeparatedItems(mItems);
        isSuccessfullyLoaded = true;
        errorText = null;
        clearAdapter();
        if (baseMapFragment != null)
            baseMapFragment.clearData();
        if (separatedList != null && !separatedList.isEmpty()) {
            if (mAdapter != null) {
                setItemsToAdapter(getSeparatedItems(mItems));
            }
            if (baseMapFragment != null) {
                baseMapFragment.setMarkersData(getMarkersForMap(mItems));
            }
        } else {
            showErrorEmptyViewSwitcher();
        }
        onSuccessfullyLoaded();
    }

    public void showErrorEmptyViewSwitcher() {
        if (errorText != null) {
            // A parsed ErrorMessage goes through the snack extension; plain text gets a snackbar
            // with a retry action that calls loadData.
            if (errorMessage != null) {
                ExtensionsKt.snack(this, errorMessage);
            } else {
                Snackbar
                        .make(startProgressView, errorText, Snackbar.LENGTH_LONG)
                        .setAction(R.string.update, v -> loadData())
                        .show();
            }
        }
        // The list is hidden only when no items are held at all; earlier rows stay visible beside
        // the error.
        if (mItems.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mErrorEmptyViewSwitcher.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null checks cover calls from onPreExecute or onViewCreated before fillViews has found the
     * views.
     */
    void prepareViewBeforeLoading() {
        if (mSwipeRefreshLayout != null)
            showProgress(true);
        if (mErrorEmptyViewSwitcher != null)
            mErrorEmptyViewSwitcher.setVisibility(View.GONE);
    }

    /**
     * Runs after each finished load and when a new view meets a finished loader.
     */
    void prepareViewAfterLoading() {
        if (MyApp.isTablet() && mMapContainer != null) {
            showMap(true);
        }
        if (mErrorEmptyViewSwitcher != null) {
            refreshListEmptyView();
        }
        if (hostNavigation != null) {
            invalidateActionBar();
        }
        if (mSwipeRefreshLayout != null) {
            showProgress(false);
        }
    }

    /**
     * Shared by both toggle items, since either one flips the mode.
     */
    private MenuItem.OnMenuItemClickListener menuItemClickListener = item -> {
        tasksViewStyleChanged();
        return true;
    };
}
