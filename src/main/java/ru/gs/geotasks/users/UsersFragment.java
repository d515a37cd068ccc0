/*
 * Shows the users of the current circle as a searchable list together with the outgoing invites,
 * and as markers on a map whose positions stay live. backgroundDownload fetches the users (from
 * REST when online, from the local store when offline) and the new outgoing invites.
 * onSuccessfullyLoaded then re-finds the selected user and hands every user id to the web socket.
 * Socket updates enter through OnPointDelivery, patch positions in mItems, and refresh the
 * markers, the adapter and the bottom sheet. The sheet holder, the menu manager and the map
 * listeners all read the shared mSelectedUser. onResume connects the socket, the network receiver
 * and a one-minute refresh timer, and onPause tears all three down.
 */
package ru.gs.geotasks.users;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.contactsWindow.ContactChoiceActivity;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.map.map_fragments.MapListFragment;
import ru.gs.geotasks.map.map_fragments.UsersMapFragment;
import ru.gs.geotasks.rest.receive.invites.InviteData;
import ru.gs.geotasks.rest.receive.invites.InviteKind;
import ru.gs.geotasks.rest.receive.invites.InviteStatus;
import ru.gs.geotasks.rest.receive.invites.InviteType;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.InviteCreateEditData;
import ru.gs.geotasks.rest.send.InviteRequestStatusChange;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.users.adapter.OnUsersAndInvitesListClickListener;
import ru.gs.geotasks.users.adapter.UsersAndInvitesAdapter;
import ru.gs.geotasks.users.ws.WebSocketManagement;
import ru.gs.geotasks.users.ws.WsData;
import ru.gs.geotasks.users.ws.WsUpdateData;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.DimenConverter;
import ru.gs.geotasks.utils.ExtensionsKt;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.StatusOptions;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts at once as the map fragment's callback, the list click listener, the adapter's interactor
 * and the socket listener. Every one of these callbacks reads and changes the same mItems,
 * invitesList and mSelectedUser.
 */
public class UsersFragment extends MapListFragment<WrappedUser> implements
        UsersMapFragment.UsersMapFragmentInteraction,
        OnUsersAndInvitesListClickListener,
        UsersAndInvitesAdapter.UsersFragmentInterActor,
        WebSocketManagement.OnPointDeliveryListener {

    /**
     * Sort modes are stored under Constants.PREFERENCES_KEY_SORT_USERS; changeSortType flips
     * between these two values.
     */
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_DISTANCE_TO_ME = 1;
    /**
     * When any of the three request codes returns RESULT_OK, onActivityResult reloads the data.
     */
    public static final int USER_CREATE_EDIT_ACTIVITY_RESULT_CODE = 20;
    private static final int USER_INFO_REQUEST_CODE = 21;
    public static final int OUTGOING_PRIVATE_INVITE_REQUEST_CODE = 50;

    /**
     * User whose bottom sheet is open, or null when none is. showWithAnimation sets it.
     * configureViewForNonSelectedUser clears it, but only once the map is ready.
     * onSuccessfullyLoaded also clears it when the user has vanished from a reload.
     */
    private WrappedUser mSelectedUser;
    /**
     * Connected in onResume, disconnected in onPause, and given the current user ids after each
     * successful load.
     */
    private WebSocketManagement mWebSocketManagement;

    /**
     * One minute in milliseconds. It is both the timer period and the away time after which
     * onStart reloads.
     */
    private final long TIME_BETWEEN_UPDATING_USERS_DATA = 60000;

    /**
     * Created in onCreate. Its activity reference is refreshed in onAttach and cleared in
     * onDetach.
     */
    private MenuAndAnimationsManager mMenuAndAnimationsManager;

    /**
     * Wall-clock time of the last onStop. Zero means the fragment has not been stopped since it
     * last started.
     */
    private long mExitTime;
    /**
     * A java.util.Timer cannot be rescheduled after cancel, so each onResume builds a new one and
     * onPause cancels it.
     */
    private Timer mTimer;
    /**
     * Wraps mWebSocketManagement. It is registered on the application context while the fragment
     * is resumed.
     */
    private SystemNetworkChangeReceiver.NetworkChangesReceiver mNetworkChangesReceiver;
    /**
     * Built once the map is ready and only if the map view has no sheet yet. It is set back to
     * null in onDestroyView.
     */
    private UserBottomSheetViewHolder mUserBottomSheetViewHolder;

    /**
     * Returns the offline label when the app reports no network; otherwise returns null, so no
     * subtitle is shown.
     */
    @Override
    public String getSubTitle() {
        if (!MyApp.getInstance().isNetworkStateOnline()) {
            return getString(R.string.source_offline);
        }
        return null;
    }

    @Override
    public void onPause() {
        // Undoes each step of onResume.
        super.onPause();
        mWebSocketManagement.disconnect();
        mNetworkChangesReceiver.unregister(getActivity().getApplicationContext());
        if (mTimer != null) mTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebSocketManagement.connect();
        mNetworkChangesReceiver.register(getActivity().getApplicationContext());
        setTimerForDatesUpdate();
    }

    /**
     * Fetches no data. Each minute it only re-renders the list rows and the selected user's "last
     * location" text, so relative times stay current. The first run comes one period after
     * scheduling.
     */
    private void setTimerForDatesUpdate() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the adapter and view work
                // is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d("WS", "mTimer run");
                    mAdapter.notifyDataSetChanged();
                    if (mUserBottomSheetViewHolder != null)
                        mUserBottomSheetViewHolder.updateInfoAboutSelectedUser();
                });
            }
        }, TIME_BETWEEN_UPDATING_USERS_DATA, TIME_BETWEEN_UPDATING_USERS_DATA);

    }

    //Callback from WebSocketManager....................................................................

    @Override
    public void OnPointDelivery(WsUpdateData wsUpdateData) {
        // The socket calls this on its reading thread; the update is handed to the main thread,
        // where the list and the adapter change. Updates that arrive after the fragment is
        // detached are dropped, because the handlers below need the activity and resources.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) {
                if (wsUpdateData != null) {
                    getPointFromWs(wsUpdateData);
                }
            }
        });
    }

    /**
     * Each entry in the update is matched to a loaded user by id with a linear scan, so the cost
     * is about updates times users. The matched JUser is moved in place. Ids not in mItems are
     * skipped. notifyAboutChanges runs even when nothing matched, which still redraws the markers
     * and the list.
     */
    public void getPointFromWs(WsUpdateData wsUpdateData) {
        if (wsUpdateData != null && wsUpdateData.getData() != null) {
            LinkedList<WrappedUser> changedUsers = new LinkedList<>();
            for (WsData wsData : wsUpdateData.getData()) {
                for (WrappedUser wrappedUser : mItems) {
                    JUser user = wrappedUser.getUser();
                    if (user.id == wsData.getUserId()) {
                        // Mutates the JUser that the wrapper shares, so every holder of this
                        // wrapper sees the new position.
                        user.setPosition(wsData.getLat(), wsData.getLon(), wsData.getDate());
                        changedUsers.add(wrappedUser);
                        // Stops at the first user with this id. If the same id appears twice in
                        // one update, that wrapper is added to changedUsers twice.
                        break;
                    }
                }
            }
            notifyAboutChanges(changedUsers);
        }

    }

    /**
     * Each changed wrapper is removed from mItems by equals, and a new WrappedUser around the same
     * updated JUser is appended. Changed users therefore move to the end of mItems. The marker
     * list is then recomputed and the adapter is reset. If the selected user changed, the camera
     * recentres on it while keeping the current zoom, and the sheet text is refreshed.
     */
    public void notifyAboutChanges(List<WrappedUser> oldWrappedUsersList) {
        boolean necessaryToUpdateMapCameraAndBottomSheet = false;
        for (WrappedUser wrappedUser : oldWrappedUsersList) {
            mItems.remove(wrappedUser);
            mItems.add(new WrappedUser(wrappedUser.getUser()));
            if (mSelectedUser != null && wrappedUser.getUserId() == mSelectedUser.getUserId()) {
                // Points at the wrapper just removed. It shares the updated JUser, so the camera
                // step below reads the new location from it.
                mSelectedUser = wrappedUser;
                necessaryToUpdateMapCameraAndBottomSheet = true;
            }
        }
        // The markers are computed now, against the current filter preferences. Only the swap into
        // the map fragment is posted, and it runs after the current main-thread message.
        final List<WrappedUser> usersForMap = getMarkersForMap(mItems);
        new Handler(Looper.getMainLooper()).post(() -> {
            baseMapFragment.setMarkersData(usersForMap);
        });
        // setItemsToAdapter ignores its argument and always sends mItems plus invitesList.
        setItemsToAdapter(getSeparatedItems(mItems));
        if (necessaryToUpdateMapCameraAndBottomSheet) {
            new Handler(Looper.getMainLooper()).post(() -> {
                baseMapFragment.getMapAsync((googleMap) ->
                    googleMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(mSelectedUser.getUser().location.lat,
                                            mSelectedUser.getUser().location.lon),
                                    googleMap.getCameraPosition().zoom))
                );
                if (mUserBottomSheetViewHolder != null)
                    mUserBottomSheetViewHolder.updateInfoAboutSelectedUser();
            });
        }
    }

    @Override
    public String getTitle() {
        // For example, with 12 users loaded this gives the title_users string, then ": 12".
        return getString(R.string.title_users) + ": " + mItems.size();
    }

    @Override
    public Long getItemId(WrappedUser item) {
        // The user's numeric id is boxed to Long. The base class uses it as the item identity.
        return item.getUser().id;
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        // onCreate sets mMapShowed to true, so this is true unless the phone has since switched to
        // list mode.
        return MyApp.isTabletInLandScapeMode() || mMapShowed;
    }

    @Override
    protected void onSuccessfullyLoaded() {
        // A reload replaces every wrapper, so the open sheet must be rebound to the new instance
        // that has the same id. If no such instance exists, the sheet is hidden.
        if (mUserBottomSheetViewHolder != null && mSelectedUser != null
                && mUserBottomSheetViewHolder.isVisible()) {
            boolean isSelectedUserDeleted = true;
            // The loop does not break. If the same id appears twice, the last match stays
            // selected, and the marker and sheet are rebuilt once per match.
            for (WrappedUser wrappedUser : mItems) {
                if (wrappedUser.getUser().getId() == mSelectedUser.getUser().getId()) {
                    isSelectedUserDeleted = false;
                   mSelectedUser = wrappedUser;
                    baseMapFragment.locateOnMarker(mSelectedUser.getPosition());
                    mUserBottomSheetViewHolder.setUpInfoAboutSelectedUser();
                }
            }
            if (isSelectedUserDeleted) {
                mUserBottomSheetViewHolder.hideWithAnimation(getContext());
                mSelectedUser = null;
            }
        }
        // Runs on every successful load, whether or not a user is selected. The socket then tracks
        // exactly the users now in the list.
        List<Long> userListIds = new LinkedList<>();
        for (WrappedUser wrappedUser : mItems) {
            userListIds.add(wrappedUser.getUser().getId());
        }
        mWebSocketManagement.setUserIds(userListIds);

    }

    @Override
    protected void clearAdapter() {
        ((UsersAndInvitesAdapter) mAdapter).clearItems();
    }

    /**
     * The items parameter is unused: the adapter always receives the fragment's own mItems and
     * invitesList.
     */
    @Override
    protected void setItemsToAdapter(List<WrappedUser> items) {
        ((UsersAndInvitesAdapter) mAdapter).setUsersAndInvites(mItems, invitesList);
    }

    //Activity lifecycle...............................................................................

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both helpers are made before super.onCreate, so they already exist when the base class's
        // onCreate runs. The host activity must implement ParentActivityInteraction, or this cast
        // throws.
        mMenuAndAnimationsManager = new MenuAndAnimationsManager((ParentActivityInteraction) getActivity());
        mWebSocketManagement = new WebSocketManagement(this);
        // The receiver takes the socket manager so it can act on it when connectivity changes.
        mNetworkChangesReceiver = new SystemNetworkChangeReceiver.NetworkChangesReceiver(mWebSocketManagement);
        super.onCreate(savedInstanceState);
        // The fragment starts in map mode on every device.
        mMapShowed = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On the first attach the manager is still null, because onAttach runs before onCreate.
        // Only later re-attachments refresh its activity reference here.
        if (mMenuAndAnimationsManager != null) mMenuAndAnimationsManager.setParentActivityInteraction((ParentActivityInteraction)getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the manager holds no detached activity. Until onAttach
        // runs again, configureMenuButtons would hit a null reference on phones.
        if (mMenuAndAnimationsManager != null)  mMenuAndAnimationsManager.setParentActivityInteraction(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only after a real stop. For example, stopped at t=0 and started at t=90000 gives
        // 90000 > 60000, so it reloads when online. Started at t=30000, it does not reload.
        if (mExitTime > 0) {
            if (Calendar.getInstance().getTimeInMillis() - mExitTime > TIME_BETWEEN_UPDATING_USERS_DATA &&
                    MyApp.getInstance().isNetworkStateOnline()) {
                loadData();
            }
        }
        // Reset so that a later onStart with no onStop in between does not compare against a stale
        // time.
        mExitTime = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUserBottomSheetViewHolder != null) {
            // The sheet's extra marker lives on the map, not in the fragment view, so it is
            // removed explicitly before the holder is dropped.
            mUserBottomSheetViewHolder.removeMarker();
            mUserBottomSheetViewHolder = null;
        }
        // Cancels the last invite request, so its callbacks do not run after the view is gone.
        if (subscription != null) subscription.unsubscribe();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recorded for onStart's one-minute staleness check.
        mExitTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    protected BaseMapFragment createMapFragment() {
        return new UsersMapFragment();
    }

    @Override
    protected void setupMapFragment() {
        ((UsersMapFragment) baseMapFragment).setupFragment(this);
        baseMapFragment.getMapAsync(googleMap -> {
            ViewGroup mapContainer = (ViewGroup) baseMapFragment.getView();
            // The sheet is inflated into the map fragment's root view. The id check keeps a second
            // sheet from being added when the map callback fires again for the same view.
            if (mapContainer != null
                    && mapContainer.findViewById(R.id.users_bottoms_sheet) == null) {
                    mUserBottomSheetViewHolder = new UserBottomSheetViewHolder(getActivity().getLayoutInflater(), mapContainer);
                    // Restores the sheet when a user was already selected, for example after the
                    // view was recreated.
                    if (getSelectedUser() != null)
                    mUserBottomSheetViewHolder.showWithAnimation(getContext(), getSelectedUser());
            }
        });
    }

    @Override
    protected Drawable getDrawableForEmptyView() {
        return getActivity().getResources().getDrawable(R.drawable.no_user);
    }

    @Override
    protected boolean isFloatingButtonVisible() {
        // There is no floating button, which is why startCreatingNewItem is empty.
        return false;
    }

    @Override
    public boolean existsOnMap(WrappedUser item) {
        // True only when the item is among the map fragment's current markers, compared by equals.
        // Users without a position, or in a hidden age group, are not on the map.
        return (baseMapFragment.getInnerItems().contains(item));
    }

    @Override
    protected void showMap(boolean show) {
        mMapShowed = show;
        // On phones, pull-to-refresh works only in list mode, so a swipe on the map is not taken
        // as a refresh.
        if (!MyApp.isTablet()) mSwipeRefreshLayout.setEnabled(!show);
        if (show) mMapContainer.setVisibility(View.VISIBLE);
        else {
            mMapContainer.setVisibility(View.GONE);
        }
    }


    @Override
    protected List<WrappedUser> getSeparatedItems(List<WrappedUser> items) {
        // No grouping or separators: the list is passed through unchanged.
        return items;

    }

    @Override
    protected List<WrappedUser> getMarkersForMap(List<WrappedUser> items) {
        // Users fall into three groups by last location age: under one hour (3600000 ms), under
        // one day (86400000 ms), or older. Each group is shown only if its preference is set, and
        // each preference defaults to true. A fix from two hours ago lands in the middle group.
        // Users with no position never get a marker.
        List<WrappedUser> markersForMap = new LinkedList<>();
        boolean activeMustBeShowed = MyApp.getInstance().getDefaultPreferences().getBoolean("ACTIVE_USERS_SHOWED_ON_MAP", true);
        boolean oneHourAndMoreActiveMustBeShowed = MyApp.getInstance().getDefaultPreferences()
                .getBoolean("ONE_HOUR_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP", true);
        boolean oneDayAndMoreActiveMustBeShowed = MyApp.getInstance().getDefaultPreferences()
                .getBoolean("ONE_DAY_AND_MORE_ACTIVE_USERS_SHOWED_ON_MAP", true);
        for (WrappedUser wrappedUser : items) {
            if (wrappedUser.getPosition() != null) {
                // The clock is read separately for each test. A user exactly on a boundary moves
                // to the older group.
                if (System.currentTimeMillis() - wrappedUser.getLastLocationDate() < 3600000L) {
                    if (activeMustBeShowed)
                        markersForMap.add(wrappedUser);
                } else if (System.currentTimeMillis() - wrappedUser.getLastLocationDate() < 86400000L) {
                    if (oneHourAndMoreActiveMustBeShowed)
                        markersForMap.add(wrappedUser);
                } else {
                    if (oneDayAndMoreActiveMustBeShowed)
                        markersForMap.add(wrappedUser);
                }
            }
        }
        return markersForMap;
    }


    @Override
    public void showDetail(WrappedUser item) {
        // The sheet is shown first. That sets mSelectedUser and the adapter selection even when
        // the user has no position to move the map to.
        LatLng positionToAnimate = item.getPosition();
        if (mUserBottomSheetViewHolder != null) mUserBottomSheetViewHolder.showWithAnimation(getContext(), item);
        if (positionToAnimate != null) {
            baseMapFragment.locateOnMarker(positionToAnimate);
            // Opens the info window on the map fragment's own marker too, when one exists for this
            // item.
            Marker itemMarker = baseMapFragment.getMarkerByItem(item);
            if (itemMarker != null) {
                itemMarker.showInfoWindow();
            }
        }
    }

    @Override
    public MarkerOptions getMarkerOptions(WrappedUser wrappedUser) {
        JUser item = wrappedUser.getUser();
        MarkerOptions options = null;
        // Returns null when the user has no location, or the location date is 0; such users get no
        // marker options.
        if (item.location != null && item.location.date != 0) {
            LatLng latLng = new LatLng(item.location.lat, item.location.lon);
            options = new MarkerOptions().position(latLng)
                    .title(item.getName())
                    .snippet(wrappedUser.getLastKnownLocationDate(getContext()))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(MyApp.getInstance(), wrappedUser.getUser(), true)))
                    .anchor(.5f, .5f);
        }
        return options;
    }

    @Override
    protected void createAdapter() {
        // This fragment is passed in both roles, click listener and interactor.
        mAdapter = new UsersAndInvitesAdapter(this, this);
    }

    /**
     * Outgoing NEW invites for the current circle. Each successful download replaces it, and the
     * create and cancel subscribers change it in place.
     */
    private List<InviteData> invitesList = new LinkedList<>();

    /**
     * Users come from REST when online, with system users dropped, or from non-deleted local rows
     * when offline. Both are sorted by name. Invites are then fetched synchronously in both modes.
     * Invite failures are shown as a snackbar and not rethrown, so the user list is still returned
     * and invitesList keeps its previous value.
     */
    @Override
    protected List<WrappedUser> backgroundDownload() throws Exception {
        List<WrappedUser> wrappedUsers = new ArrayList<>();
        if (MyApp.getInstance().isNetworkStateOnline()) {
            List<JUser> jUsers = Rest.issues.getUsersByCircle(MyApp.getCurrentCircleId());
            List<JUser> nonSystemUsers = new ArrayList<>();
            for (JUser jUser : jUsers) {
                if (!jUser.isSystem()) {
                    nonSystemUsers.add(jUser);
                }
            }
            jUsers = nonSystemUsers;
            JUser.sortByName(jUsers);
            for (JUser jUser : jUsers) {
                wrappedUsers.add(new WrappedUser(jUser));
            }
            List<JUser> finalJUsers = jUsers;
            // The fresh list is saved locally on a separate thread, so the return is not held up
            // by the write.
            new Thread(() -> JUser.saveList(finalJUsers)).start();
        } else {
            List<JUser> jUsers = JUser.getNotDeletedUsers();
            JUser.sortByName(jUsers);
            for (JUser jUser : jUsers) {
                wrappedUsers.add(new WrappedUser(jUser));
            }
        }
        try {
            // Query: current circle, outgoing kind, not overdue, status NEW only.
            Map<String, String> params = new HashMap<>();
            params.put("circles", String.valueOf(MyApp.getCurrentCircleId()));
            params.put("kind", InviteKind.OUT.getValue());
            params.put("overdue", "false");
            params.put("statuses", InviteStatus.NEW.getStatus());
            Response<List<InviteData>> invitesResponse = Rest2.apiService.downloadInvites(params).execute();
            if (!invitesResponse.isSuccessful()) {
                // A non-2xx reply becomes an HttpException, so it reaches the same catch as
                // network errors.
                throw new HttpException(invitesResponse);
            }
            invitesList = invitesResponse.body();
       } catch (Exception e) {
            ExtensionsKt.snack(this, e);
        }
        return wrappedUsers;
    }

    //Options Menu.....................................................................................

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // fillSearchView restores the query before configureSearchView attaches the query
        // listener. Restoring the query therefore does not call onQueryTextChange.
        // configureMenuButtons runs last because it needs all four items that initMenu and
        // initializeSearchView look up.
        hostNavigation.setContentTitle(getTitle(), getSubTitle());
        inflater.inflate(R.menu.search_menu, menu);
        mMenuAndAnimationsManager.initMenu(menu);
        mMenuAndAnimationsManager.initializeSearchView(menu);
        mMenuAndAnimationsManager.fillSearchView();
        mMenuAndAnimationsManager.configureSearchView();
        mMenuAndAnimationsManager.configureMenuButtons(mMapShowed);
    }
    /**
     * Uses the search action view's window token, so it needs the options menu to have been
     * created already.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMenuAndAnimationsManager.getSearchItem().getActionView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home button always returns to the map. The other items are blocked while loading,
        // with a notice, and are then passed to the base class.
        if (item.getItemId() == android.R.id.home) {
            hideListPart(false);
        } else if (dataIsLoading()) {
            Snackbar.make(getView(), getString(R.string.wait_for_the_end_of_data_loading), Snackbar.LENGTH_LONG).show();
            handled = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.refresh:
                    loadData();
                    break;
                case R.id.to_list:
                    // Reveals the list, then sets the menu and the hamburger button for list mode.
                    mMenuAndAnimationsManager.animateToList();
                    mMenuAndAnimationsManager.configureMenuButtons(false);
                    break;
                case R.id.choose_sort_type:
                    mMenuAndAnimationsManager.changeSortType();
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public boolean backButtonPressed() {
        // Only phones in list mode consume back, returning to the map. Returning false lets the
        // host handle the press.
        if (!MyApp.isTablet() && !mMapShowed) {
            hideListPart(true);
            return true;
        }
        return false;
    }

    private void hideListPart(boolean hideFromBackButton) {
        hideKeyboard();
        // The query is emptied before collapsing so the adapter filter resets to the full list.
        mMenuAndAnimationsManager.setEmptyQuery();
        mMenuAndAnimationsManager.collapseSearchView();
        // The reveal starts at the map's bottom-left corner after back, and at its top-left corner
        // after home.
        if (hideFromBackButton) {
            mMenuAndAnimationsManager.animateToMapFromBackButton();
        } else {
            mMenuAndAnimationsManager.animateToMapFromHomeButton();
        }
        // Runs after the animation call, which on phones has already set mMapShowed through
        // showMap.
        invalidateActionBar();
    }

    //Interface: MapList...............................................................................

    @Override
    protected void startCreatingNewItem() {

    }

    public void removeAdapterSelection() {
        ((UsersAndInvitesAdapter) mAdapter).removeSelection();
    }

    public void setAdapterSelection(WrappedUser wrappedUser) {
        ((UsersAndInvitesAdapter) mAdapter).setSelectedUser(wrappedUser);
        // getSelectedPos returns -1 when the user is not in the adapter's rows, and then no scroll
        // happens.
        if (((UsersAndInvitesAdapter) mAdapter).getSelectedPos() != -1) {
            mRecyclerView.smoothScrollToPosition(((UsersAndInvitesAdapter) mAdapter).getSelectedPos());
        }
    }

    //Override from OtherActivity's results............................................................

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three request codes share one action: any OK result from them reloads users and
        // invites. Everything else goes to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case USER_CREATE_EDIT_ACTIVITY_RESULT_CODE:
                case USER_INFO_REQUEST_CODE:
                case OUTGOING_PRIVATE_INVITE_REQUEST_CODE:
                    loadData();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getUrlForAdditionalImage(WrappedUser item) {
        // getResources needs an attached fragment, so a detached fragment returns null and the
        // callers skip loading the photo.
        if (!isAdded()) return null;
        // Asks for a square photo, with width and height both set to user_marker_icon_size.
        return PhotoUrlFactory.getUrlForUserPhotoCustom(item.getUser().getId(),
                getResources().getDimensionPixelSize(R.dimen.user_marker_icon_size),
                getResources().getDimensionPixelSize(R.dimen.user_marker_icon_size),
                true);
    }

    @Override
    public Bitmap getMarkerBitmap(final WrappedUser wrappedUser, Bitmap bitmap) {
        // Builds the photo marker bitmap for the user.
        return MarkerBitmapCreator.getMarkerBitmap(MyApp.getInstance(), wrappedUser.getUser(), bitmap);
    }

    public WrappedUser getSelectedUser() {
        return mSelectedUser;
    }

    public void configureMarkers() {
        // Re-filters the markers against the current preferences. This does nothing before the map
        // fragment exists.
        if (baseMapFragment != null) baseMapFragment.setMarkersData(getMarkersForMap(mItems));
    }

    @Override
    public void onSwitchChecked(boolean checked, String keyForPrefs) {
        // commit writes synchronously, before configureMarkers reads the preference again. The
        // chosen snackbar text depends only on the new value.
        MyApp.getInstance().getDefaultPreferences().edit().putBoolean(keyForPrefs, checked).commit();
        String message = checked ? getActivity().getString(R.string.users_will_be_shown_on_map)
                : getActivity().getString(R.string.users_will_not_be_shown_on_map);
        Snackbar.make(getActivity().findViewById(R.id.coordinator_layout),
                message, Snackbar.LENGTH_LONG).show();
        configureMarkers();
        // Redraws the list rows so they show the new setting.
        mAdapter.notifyDataSetChanged();
    }

    //CallBack from UsersAndInvitesListClickListener...................................................

    @Override
    public void onUserClick(WrappedUser it, View v) {
        // Clears and collapses the search first, so the list is unfiltered the next time it opens.
        hideKeyboard();
        mMenuAndAnimationsManager.setEmptyQuery();
        mMenuAndAnimationsManager.collapseSearchView();
        // A user with a marker opens the map, revealed from the tapped row, with the sheet.
        // Otherwise the profile screen opens for a result.
        if (existsOnMap(it)) {
            mMenuAndAnimationsManager.animateToMapFromListItem(v);
            showDetail(it);
            mMenuAndAnimationsManager.configureMenuButtons(mMapShowed);
        } else {
            getActivity().startActivityForResult(UserActivity.getIntent(getActivity(), it.getUser()), USER_INFO_REQUEST_CODE);
        }
    }

    @Override
    public void onCreatePrivateInviteClick() {
        getActivity().startActivityForResult(ContactChoiceActivity.Companion.getIntent(getActivity(), InviteType.INVITE, MyApp.getCurrentCircleId()),
                OUTGOING_PRIVATE_INVITE_REQUEST_CODE);
    }

    /**
     * Holds only the most recent invite request. A second request overwrites it, so onDestroyView
     * cancels just the latest one.
     */
    Subscription subscription;

    @Override
    public void onCreatePublicInviteClick() {
        // The progress indicator stays on until onNext or onError of the subscriber turns it off.
        showProgress(true);
        subscription = Rest2.apiService
                .createInvite(new InviteCreateEditData(true, null, null, null, MyApp.getCurrentCircleId()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForInviteCreate());
    }

    @Override
    public void onInviteCancelClick(InviteData it) {
        showProgress(true);
        // Asks the server to set this invite's status to CANCELED. The local list changes only in
        // onNext.
        subscription = Rest2.apiService
                .changeInviteStatusAsObs(it.getId(), new InviteRequestStatusChange(InviteStatus.CANCELED))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForInviteCancel());

    }

    private Subscriber getSubscriberForInviteCreate() {
        return new Subscriber<InviteData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                showProgress(false);
                ExtensionsKt.snack(UsersFragment.this, e);
            }

            // The new invite is appended and the adapter rebuilt. The share chooser then opens
            // with the invite's message text.
            @Override
            public void onNext(InviteData it) {
                invitesList.add(it);
                ((UsersAndInvitesAdapter)mAdapter).setInvites(invitesList);
                ((UsersAndInvitesAdapter)mAdapter).configureItems();
                showProgress(false);
                // The share chooser opens only after the progress indicator is hidden.
                shareVia(it.getMsgForSend());
            }
        };

    }

    private void shareVia(String text ) {
        // A plain ACTION_SEND text intent wrapped in a chooser, so the user picks any app that
        // accepts text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_via)));
    }

    @Override
    public void onInviteClick(InviteData it) {
        // The order of these strings fixes the index values handled by the callback below: 0
        // shares, 1 copies the link.
        List<String> actionStrings = new LinkedList<>();
        actionStrings.add(getString(R.string.send_invite));
        actionStrings.add(getString(R.string.copy_invite_link));

        String errorSendingTextActionVariants[] = actionStrings.toArray(new String[actionStrings.size()]);
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
                .items(errorSendingTextActionVariants)
                .itemsCallback((dialog1, itemView, which, text) -> {
                    switch (which) {
                        case 0:
                            shareVia(it.getMsgForSend());
                            break;
                        case 1:
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // Puts the invite link on the clipboard as plain text, then confirms
                            // with a snackbar.
                            ClipData clip = ClipData.newPlainText("Copied Text", it.getLink());
                            clipboard.setPrimaryClip(clip);
                            ExtensionsKt.snack(UsersFragment.this, getString(R.string.link_was_copied));
                            break;
                    }
                });
        dialogBuilder.show();

    }

    private Subscriber getSubscriberForInviteCancel() {
        return new Subscriber<InviteData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                showProgress(false);
                ExtensionsKt.snack(UsersFragment.this, e);
            }

            // The invite is dropped locally only if the server's reply status is neither NEW nor
            // MODERATED. If it is still NEW or MODERATED, the list is left as is. The match is by
            // id equals, and with duplicates the last match wins.
            @Override
            public void onNext(InviteData it) {
                showProgress(false);
                InviteData itemForRemove = null;
                if (!it.getStatus().equals(InviteStatus.NEW) && !it.getStatus().equals(InviteStatus.MODERATED)) {

                    for (InviteData data : invitesList) {
                        if (it.getId().equals(data.getId())) {
                            itemForRemove = data;
                        }
                    }
                }
                if (itemForRemove != null) {
                    invitesList.remove(itemForRemove);
                    ((UsersAndInvitesAdapter)mAdapter).setInvites(invitesList);
                    ((UsersAndInvitesAdapter)mAdapter).configureItems();
                }

            }
        };
    }

    @Override
    public String getSearchText() {
        // Returns the last query typed, or null if nothing has been typed.
        return mMenuAndAnimationsManager.getSearchText();
    }

    /**
     * Holder for the bottom sheet shown for the selected user
     */
    private class UserBottomSheetViewHolder {
        /**
         * Views and state of the sheet. The sheet's own visibility is set from mIsViewVisible, but
         * mIsViewVisible turns false as soon as hiding starts, before the slide-out animation
         * ends.
         */
        private TextView mBottomSheetUserNameTv;
        private TextView mBottomSheetLocationInfoTv;

        private Button mUserProfileBtn;
        private Button mUserTrackBtn;
        private Button mCallUserBtn;

        private View mBottomSheet;
        /**
         * Extra marker drawn for the selected user, apart from the map fragment's own markers. It
         * is removed and replaced whenever the selection is redrawn.
         */
        private Marker mAdditionalMarker;
        private boolean mIsViewVisible = false;

        public UserBottomSheetViewHolder(LayoutInflater layoutInflater, ViewGroup viewToInflate) {
            // Inflated with attachToRoot false, then added to the map container at the end, after
            // the elevation is set.
            mBottomSheet = layoutInflater.inflate(R.layout.users_bottom_sheet_layout, viewToInflate, false);
            mBottomSheetUserNameTv = (TextView)mBottomSheet.findViewById(R.id.bottom_sheet_user_name_tv);
            mBottomSheetLocationInfoTv = (TextView)mBottomSheet.findViewById(R.id.bottom_sheet_user_location_info_tv);

            mUserProfileBtn = (Button)mBottomSheet.findViewById(R.id.bottom_sheet_profile_btn);
            mUserTrackBtn =(Button)mBottomSheet.findViewById(R.id.bottom_sheet_track_btn);
            mCallUserBtn =(Button)mBottomSheet.findViewById(R.id.bottom_sheet_call_btn);

            // The buttons read mSelectedUser when clicked, not when built, so they always act on
            // the current selection and ignore clicks when nothing is selected.
            mUserProfileBtn.setOnClickListener((v) -> {
                if (mSelectedUser != null) {
                    getActivity().startActivityForResult(UserActivity.getIntent(getActivity(), mSelectedUser.getUser()), USER_INFO_REQUEST_CODE);
                }
            });

            mUserTrackBtn.setOnClickListener((v) -> {
                if (mSelectedUser != null) {
                    mSelectedUser.openUserTrack(getContext(), null);
                }
            });

            mCallUserBtn.setOnClickListener((v) -> {
                if (mSelectedUser != null) {
                    MyApp.getInstance().makeCall(mSelectedUser.getUser().phone);
                }
            });

            ViewCompat.setElevation(mBottomSheet, getResources().
                    getDimensionPixelSize(R.dimen.bottom_sheet_elevation));
            viewToInflate.addView(mBottomSheet);
        }

        public boolean isVisible() {
            return mIsViewVisible;
        }

        /**
         * The selection and the texts are set at once. The slide-in runs only if the sheet is
         * hidden. The map listeners are installed when the animation ends, or at once if the sheet
         * was already visible. When the map is ready, the extra marker is rebuilt from
         * mSelectedUser as it is at that moment.
         */
        public void showWithAnimation(Context context, WrappedUser wrappedUser) {
            mSelectedUser = wrappedUser;
            setAdapterSelection(wrappedUser);
            mBottomSheetUserNameTv.setText(wrappedUser.getUser().getName());
            mBottomSheetLocationInfoTv.setText(wrappedUser.getLastKnownLocationDate(getContext()));
            mBottomSheetLocationInfoTv.setTextColor(StatusOptions.getColorByLastDateOfLocation(getContext(), wrappedUser.getUser()));
            if (!isVisible()) {
                mBottomSheet.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_y_from_bottom_to_top_with_alfa);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setMapListenersWhileBottomSheetVisible();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mBottomSheet.startAnimation(animation);
            } else {
                setMapListenersWhileBottomSheetVisible();
            }
            mIsViewVisible = true;
            baseMapFragment.getMapAsync(googleMap -> {
                if (mAdditionalMarker != null) mAdditionalMarker.remove();
                mAdditionalMarker = googleMap.addMarker(getMarkerOptions(mSelectedUser));
                mAdditionalMarker.showInfoWindow();
                googleMap.setOnInfoWindowClickListener((marker) -> {
                    getActivity().startActivityForResult(UserActivity.getIntent(getActivity(), mSelectedUser.getUser()), USER_INFO_REQUEST_CODE);
                });
                // The photo loads asynchronously. Its cache signature is the photo's id plus name,
                // so a new photo bypasses the cached bitmap.
                if (mSelectedUser.getUser().getPhotoData() != null) {
                    String iconUrl = getUrlForAdditionalImage(mSelectedUser);
                    if (iconUrl != null) {
                        Glide.with(MyApp.getInstance()).load(iconUrl)
                                .asBitmap()
                                .fitCenter()
                                .signature(new StringSignature(mSelectedUser.getUser().getPhotoData().id +
                                        mSelectedUser.getUser().getPhotoData().name))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Skips the update if the selection was cleared or the
                                        // marker removed while the photo was loading.
                                        if (mAdditionalMarker != null && mSelectedUser != null) {
                                            Bitmap markerBitmap = getMarkerBitmap(mSelectedUser, bitmap);
                                            try {
                                                mAdditionalMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                            } catch (IllegalArgumentException ignored) {
                                            }
                                            mAdditionalMarker.showInfoWindow();
                                        }
                                    }
                                });

                    }
                }
            });
        }

        /**
         * Setting these map listeners replaces any earlier ones. A map tap hides the sheet. A
         * camera move also hides it if the user has no position, or if the camera target is over
         * 150 dp from the user's point.
         */
        private void setMapListenersWhileBottomSheetVisible() {

            baseMapFragment.getMapAsync(googleMap -> {
                googleMap.setOnMapClickListener((v) -> {
                    if (mUserBottomSheetViewHolder != null && mUserBottomSheetViewHolder.isVisible()) {
                        mUserBottomSheetViewHolder.hideWithAnimation(getContext());
                    }
                });
                googleMap.setOnCameraChangeListener(cameraPosition -> {
                    if (mUserBottomSheetViewHolder != null && mUserBottomSheetViewHolder.isVisible()) {
                        if (mSelectedUser.getPosition() == null) {
                            mUserBottomSheetViewHolder.hideWithAnimation(getContext());
                        } else {
                            Projection projection = googleMap.getProjection();
                            Point markerPoint = projection.toScreenLocation(mSelectedUser.getPosition());
                            Point cameraPoint = projection.toScreenLocation(cameraPosition.target);
                            // This is the straight-line distance in screen pixels. For example,
                            // points (500,800) and (620,960) give dx 120 and dy 160, so 200 px,
                            // which is then converted to dp.
                            double distanceInPx = Math.sqrt(Math.pow(markerPoint.x - cameraPoint.x, 2) + Math.pow(markerPoint.y - cameraPoint.y, 2));
                            if (DimenConverter.pxToDp(getContext(), (float) distanceInPx) > 150) {
                                mUserBottomSheetViewHolder.hideWithAnimation(getContext());
                            }
                        }
                    }
                });
            });
        }

        /**
         * Removes the extra marker and the list highlight at once. Clearing the map listeners and
         * mSelectedUser waits for the map callback, so the selection stays set until the map is
         * ready.
         */
        public void configureViewForNonSelectedUser() {
            if (mAdditionalMarker != null) {
                mAdditionalMarker.remove();
                mAdditionalMarker = null;
            }
            removeAdapterSelection();
            baseMapFragment.getMapAsync(googleMap -> {
                googleMap.setOnInfoWindowClickListener(null);
                googleMap.setOnMapClickListener(null);
                googleMap.setOnCameraChangeListener(null);
                mSelectedUser = null;
            });
        }

        public void hideWithAnimation(Context context) {
            // Marked hidden before the animation, so the camera and map listeners do not start a
            // second hide while this one plays.
            mIsViewVisible = false;
            configureViewForNonSelectedUser();
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_y_top_to_bottom_with_alfa);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view becomes GONE only when the slide-out ends, so it stays on screen
                    // while it animates.
                    mBottomSheet.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomSheet.startAnimation(animation);
        }

        /**
         * Updates the existing extra marker in place (snippet, position, info window) and the
         * sheet's date text. Used by the timer and by socket updates. It does nothing without a
         * marker or a selection.
         */
        public void updateInfoAboutSelectedUser() {
            if (mAdditionalMarker != null && getSelectedUser() != null) {
                mAdditionalMarker.setSnippet(getSelectedUser().getLastKnownLocationDate(getContext()));
                mAdditionalMarker.setPosition(getSelectedUser().getPosition());
                mAdditionalMarker.showInfoWindow();
                mBottomSheetLocationInfoTv.setText(getSelectedUser().getLastKnownLocationDate(getContext()));
                mBottomSheetLocationInfoTv.setTextColor(StatusOptions.getColorByLastDateOfLocation(getContext(), getSelectedUser().getUser()));
            }
        }

        /**
         * Rebuilds the extra marker from scratch for the current selection; it runs after a reload
         * binds mSelectedUser to a new wrapper. The text views update at once, while the marker is
         * rebuilt only once the map is ready.
         */
        public void setUpInfoAboutSelectedUser() {
            if (mAdditionalMarker != null && getSelectedUser() != null) {
                baseMapFragment.getMapAsync(googleMap -> {
                    if (mAdditionalMarker != null) mAdditionalMarker.remove();
                    if (mSelectedUser != null) {
                        mAdditionalMarker = googleMap.addMarker(getMarkerOptions(mSelectedUser));
                        mAdditionalMarker.showInfoWindow();
                        googleMap.setOnInfoWindowClickListener((marker) -> {
                            getActivity().startActivityForResult(UserActivity.getIntent(getActivity(), mSelectedUser.getUser()), USER_INFO_REQUEST_CODE);
                        });
                        if (mSelectedUser.getUser().getPhotoData() != null) {
                            String iconUrl = getUrlForAdditionalImage(mSelectedUser);
                            if (iconUrl != null) {
                                // This path crops the photo with centerCrop, where
                                // showWithAnimation fits it with fitCenter.
                                Glide.with(MyApp.getInstance()).load(iconUrl)
                                        .asBitmap()
                                        .centerCrop()
                                        .signature(new StringSignature(mSelectedUser.getUser().getPhotoData().id +
                                                mSelectedUser.getUser().getPhotoData().name))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                                if (mAdditionalMarker != null && mSelectedUser != null) {
                                                    Bitmap markerBitmap = getMarkerBitmap(mSelectedUser, bitmap);
                                                    try {
                                                        mAdditionalMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                                    } catch (IllegalArgumentException ignored) {

                                                    }
                                                    mAdditionalMarker.showInfoWindow();

                                                }
                                            }
                                        });

                            }
                        }
                    }
                });
                mBottomSheetLocationInfoTv.setText(getSelectedUser().getLastKnownLocationDate(getContext()));
                mBottomSheetLocationInfoTv.setTextColor(StatusOptions.getColorByLastDateOfLocation(getContext(), getSelectedUser().getUser()));
                mBottomSheetUserNameTv.setText(getSelectedUser().getUser().getName());
            }
        }

        public void removeMarker() {
            // Removes the marker from the map but leaves the field set. onDestroyView drops the
            // whole holder right after.
            if (mAdditionalMarker != null) mAdditionalMarker.remove();
        }
    }

    /**
     * Manager for MenuItems and button animation
     */
    private class MenuAndAnimationsManager implements SearchView.OnQueryTextListener {

        MenuItem sortTypeItem;
        MenuItem searchItem;
        MenuItem refreshItem;
        MenuItem toListItem;

        SearchView searchView;
        /**
         * Kept across menu rebuilds. The search open and close listeners set it, and
         * configureSearchView restores the open or closed state from it.
         */
        boolean isSearchViewExpanded;
        /**
         * The last query, kept across menu rebuilds so fillSearchView can restore it. It is null
         * until the first text change.
         */
        String searchText;

        /**
         * Null between onDetach and the next onAttach.
         */
        ParentActivityInteraction parentActivityInteraction;

        public MenuAndAnimationsManager(ParentActivityInteraction parentActivityInteraction) {
            this.parentActivityInteraction = parentActivityInteraction;
        }

        private void initMenu(Menu menu) {
            sortTypeItem = menu.findItem(R.id.choose_sort_type);
            refreshItem = menu.findItem(R.id.refresh);
            toListItem = menu.findItem(R.id.to_list);
        }

        private void initializeSearchView(Menu menu) {
            searchItem = menu.findItem(R.id.search_item);
            searchView = (SearchView) searchItem.getActionView();
        }

        public void setParentActivityInteraction(ParentActivityInteraction parentActivityInteraction) {
            this.parentActivityInteraction = parentActivityInteraction;
        }

        private void configureSearchView() {
            // search_src_text and search_plate are ids inside the support SearchView's own layout.
            // They are used to colour the text and replace the field background.
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setIconified(!isSearchViewExpanded);
            EditText searchEditText = ((EditText) searchView.findViewById(R.id.search_src_text));
            searchEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.search_plate_background);
            searchView.setOnSearchClickListener((v) -> {
                isSearchViewExpanded = true;
            });
            searchView.setOnCloseListener(() -> {
                isSearchViewExpanded = false;
                // Returning false lets SearchView's default close handling still run.
                return false;
            });
        }

        /**
         * Phone in map mode shows refresh and to-list. Phone in list mode shows search and sort.
         * Tablets show search, refresh and sort, never to-list. Item visibility reads mMapShowed.
         * forMap only sets the hamburger button, and only on phones.
         */
        public void configureMenuButtons(boolean forMap) {
            if (!MyApp.isTablet()) parentActivityInteraction.enableHumButton(forMap);
            toListItem.setVisible(!MyApp.isTablet() && mMapShowed);
            searchItem.setVisible(MyApp.isTablet() || !mMapShowed);
            refreshItem.setVisible(MyApp.isTablet() || mMapShowed);
            sortTypeItem.setVisible(MyApp.isTablet() || !mMapShowed);
        }


        private void fillSearchView() {
            // Restores the saved query and opens the field only when the saved query has text. A
            // null or empty query leaves the view as is.
            if (searchText != null && !searchText.isEmpty()) {
                searchView.setIconified(false);
                searchView.setQuery(searchText, true);
            }
        }

        private void setEmptyQuery() {
            // setQuery still raises onQueryTextChange, so searchText becomes empty and the adapter
            // filter runs again.
            this.searchView.setQuery("", false);
        }

        private void collapseSearchView() {
            this.searchView.setIconified(true);
        }

        public String getSearchText() {
            return searchText;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to SearchView's default handling. Filtering already
            // happens on each text change.
            return false;
        }

        public MenuItem getSearchItem() {
            return searchItem;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Stores the text before filtering, because the adapter reads it back through
            // getSearchText. Returning true marks the change as handled.
            mMenuAndAnimationsManager.setSearchText(newText);
            ((UsersAndInvitesAdapter) mAdapter).filter();
            return true;
        }

        private void changeSortType() {
            String textWithChosenType = getString(R.string.sort_type);
            // Toggles the stored mode. For example, by name becomes by distance, and any other
            // value becomes by name. apply updates the in-memory preferences at once, before
            // configureItems rebuilds the rows.
            if (MyApp.getInstance().getUsersSortType() == SORT_BY_NAME) {
                MyApp.getInstance().getDefaultPreferences().edit().putInt(Constants.PREFERENCES_KEY_SORT_USERS, SORT_BY_DISTANCE_TO_ME).apply();
                textWithChosenType += getString(R.string.by_distance_to_me).toLowerCase();
            } else {
                MyApp.getInstance().getDefaultPreferences().edit().putInt(Constants.PREFERENCES_KEY_SORT_USERS, SORT_BY_NAME).apply();
                textWithChosenType += getString(R.string.by_alphabet).toLowerCase();
            }
            ((UsersAndInvitesAdapter) mAdapter).configureItems();
            Snackbar.make(getActivity().findViewById(R.id.coordinator_layout),
                    textWithChosenType, Snackbar.LENGTH_LONG).show();
        }

        public void animateToList() {
            View listView = getActivity().findViewById(R.id.list_part);
            // The reveal circle grows from the list part's top-right corner.
            animate(listView.getRight(), listView.getTop(), listView, false);
        }

        public void animateToMapFromListItem(View listItemView) {
            View mapView = getActivity().findViewById(R.id.map_container);
            // Centre of the tapped row. For example, left 0, right 1080, top 400 and bottom 560
            // give (540, 480). These are coordinates in the row's parent.
            int cx = (listItemView.getLeft() + listItemView.getRight()) / 2;
            int cy = (listItemView.getTop() + listItemView.getBottom()) / 2;
            animate(cx, cy, mapView, true);
        }

        public void animateToMapFromHomeButton() {
            View mapView = getActivity().findViewById(R.id.map_container);
            animate(mapView.getLeft(), 0, mapView, true);
        }

        public void animateToMapFromBackButton() {
            View mapView = getActivity().findViewById(R.id.map_container);
            animate(mapView.getLeft(), mapView.getHeight(), mapView, true);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void animate(int cx, int cy, View viewToShow, boolean showMap) {
            if (!MyApp.isTablet()) {
                if (MyApp.isHigherAndroidKitkat()) {
                    // The radius grows from 0 to the larger side of the target view. For example,
                    // a 1080x1920 map reveals out to 1920 px.
                    Animator anim = ViewAnimationUtils.createCircularReveal(viewToShow, cx, cy, 0, Math.max(viewToShow.getWidth(), viewToShow.getHeight()));
                    viewToShow.setVisibility(View.VISIBLE);
                    anim.start();
                }
                // On phones this switches modes even when no reveal runs on older releases.
                // Tablets keep both parts and never change mMapShowed here.
                showMap(showMap);
            }
            // On any device with location permission, the my-location layer follows the current
            // mode: on with the map, off with the list.
            if (ApplicationPermission.LocationPermission.isAllowed()) {
                baseMapFragment.getMapAsync(googleMap -> {
                    googleMap.setMyLocationEnabled(mMapShowed);
                });
            }
        }

    }

    /**
     * The host activity must implement this interface; onCreate and onAttach cast getActivity() to
     * it.
     */
    public interface ParentActivityInteraction {
        /**
         * Enables or disables the hamburger button in the ActionBar.
         */
        public void enableHumButton(boolean enable);
    }
}
