/*
 * Shows the user's profile screen: a list of incoming invites and user requests, plus a notice
 * about location providers and network while the tracking service runs. downloadItems fetches the
 * list on a new thread through getInvitesAndRequestsInternal and delivers it on the main thread.
 * The result is cached in unConfiguredList and pushed to the adapter. Accept and reject callbacks
 * send a status change, and their subscribers drop resolved items from that cache before
 * redrawing. onCreate builds the receivers and the location listener that onCreateView, onResume
 * and onPause then use, and onResume and onPause register and release them as a pair.
 */
package ru.gs.geotasks.user.profile;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import ru.gs.commonlist.adapter.DisplayableItem;
import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.invite.acceptRequest.IncomingRequestAcceptActivity;
import ru.gs.geotasks.issue.fieldblocks.media.BitmapViewer.BitmapViewerActivity;
import ru.gs.geotasks.map.LocationProvidersStateListener;
import ru.gs.geotasks.map.MarkMeActivity;
import ru.gs.geotasks.map.TrackMapActivity;
import ru.gs.geotasks.nav.container.ContentFragment;
import ru.gs.geotasks.rest.receive.invites.InviteData;
import ru.gs.geotasks.rest.receive.invites.InviteKind;
import ru.gs.geotasks.rest.receive.invites.InviteStatus;
import ru.gs.geotasks.rest.receive.invites.RequestData;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.InviteRequestStatusChange;
import ru.gs.geotasks.settings.BaseSettingsActivity;
import ru.gs.geotasks.tables.JUserPhotoData;
import ru.gs.geotasks.tracker.log.TrackingLogActivity;
import ru.gs.geotasks.tracker.settings.TrackingSettingsActivity;
import ru.gs.geotasks.user.ProfileEditActivity;
import ru.gs.geotasks.user.profile.adapter.IncomingInvitesRequestsAdapter;
import ru.gs.geotasks.user.profile.adapter.OnDataInIncomingClickListener;
import ru.gs.geotasks.user.profile.adapter.OnDataInProfileTopContainerClickListener;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.geotasks.utils.parcelable.ImageDataForFullSizeViewing;
import ru.gs.draralor.tracker.TrackerManager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileFragment extends ContentFragment implements SwipeRefreshLayout.OnRefreshListener,
        LocationProvidersStateListener.LocationProviderListenerCallback, OnDataInIncomingClickListener,
        OnDataInProfileTopContainerClickListener,
        SystemNetworkChangeReceiver.NetworkChangesReceiver.NetworkChangeReceiverCallback {

    /**
     * Request code passed when the profile edit screen is started from onFioClick;
     * onActivityResult here does not check for it.
     */
    private static final int USER_NAME_EDIT_REQUEST_CODE = 30;

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView invitesRequestsRecycler;

    private IncomingInvitesRequestsAdapter listAdapter;
    /**
     * Cache of the last downloaded list, which the status-change subscribers edit in place. It
     * starts empty, so an error on the first load redraws an empty list instead of leaving the
     * progress row.
     */
    private List<DisplayableItem> unConfiguredList = new LinkedList<>();

    /**
     * Holds only the most recent status-change or dictionary-update subscription; each new one
     * replaces the reference, and onDestroyView unsubscribes whichever is held.
     */
    private Subscription subscription;

    /**
     * Listens for local broadcasts with the "tracker" action while the fragment is resumed and
     * refreshes the adapter's top container.
     */
    private TrackerReceiver trackerReceiver;
    private SystemNetworkChangeReceiver.NetworkChangesReceiver networkChangeReceiver;

    /**
     * Reports provider state back through changeLocationNotificationState, and is also the
     * listener passed to removeUpdates when disconnecting.
     */
    private LocationProvidersStateListener locationProvidersStateListener;
    private LocationManager locationManager;

    //region Views
    private View noticeLayout;
    private View noticeAction;
    private TextView noticeTitle;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_layout, container, false);

        // The swipe layout and the recycler are looked up with ids from the gs.geo4.me R class;
        // the notice views use this package's R.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(gs.geo4.me.R.id.swipeRefresh);

        noticeLayout = rootView.findViewById(R.id.notice_layout);
        noticeAction = noticeLayout.findViewById(R.id.notice_action);
        noticeTitle = (TextView) rootView.findViewById(R.id.notice_title);

        invitesRequestsRecycler = (RecyclerView) rootView.findViewById(gs.geo4.me.R.id.recycler);

        // setUpView creates listAdapter, so it must run before the adapter is initialised or asked
        // to show progress.
        setUpView();

        listAdapter.init();

        // The progress row stays until the download subscriber replaces it with the new items or,
        // on error, with the cached list.
        listAdapter.showInvitesRequestsProgress();
        downloadItems();

        return rootView;
    }

    private void setUpView() {
        // The notice button opens the system location source settings so the user can switch
        // providers on.
        noticeAction.setOnClickListener(v -> startActivity(new Intent(Settings
                .ACTION_LOCATION_SOURCE_SETTINGS)));

        // This fragment serves as both listeners the adapter takes: one for the invite and request
        // rows, one for the profile top container.
        listAdapter = new IncomingInvitesRequestsAdapter(this, this);
        invitesRequestsRecycler.setAdapter(listAdapter);
        invitesRequestsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.app_color_accent, R.color.app_default_color);
    }

    //region Catalogs update
    private Observable<Boolean> updateAllDictionaries() {
        // Wraps the blocking dictionary refresh in an Observable that emits true once on success
        // or forwards the exception as onError. It never calls onCompleted. The work runs on a new
        // thread and results arrive on the main thread.
        return Observable.create((Observable.OnSubscribe<Boolean>) subscriber -> {
            try {
                subscriber.onNext(updateDictionaries());
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns true whenever the refresh does not throw, so the Boolean only signals success.
     */
    private boolean updateDictionaries() throws Exception {
        MyApp.updateAllDictionaries();
        return true;
    }
    //endregion

    //region Downloading list
    private void downloadItems() {
        // Same threading pattern as the dictionary update: the blocking REST calls run on a new
        // thread and the subscriber runs on the main thread.
        Observable.create((Observable.OnSubscribe<List<DisplayableItem>>) subscriber -> {
            try {
                subscriber.onNext(getInvitesAndRequestsInternal());
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriptionForList());
    }

    /**
     * onNext replaces the cache with the fresh list and stops the swipe spinner. onError shows a
     * dialog and redraws the previous cache, so a failed refresh keeps the old items visible.
     */
    private Subscriber<List<DisplayableItem>> getSubscriptionForList() {
        return new Subscriber<List<DisplayableItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // When the account is gone or the fragment is detached, the error is dropped
                // without a dialog and the spinner is not reset.
                if (MyApp.getAccount() == null || getActivity() == null) return;

                Exc.showErrorDialog(getActivity(), throwable);

                refreshLayout.setRefreshing(false);
                listAdapter.setAllItems(unConfiguredList);
            }

            @Override
            public void onNext(List<DisplayableItem> data) {
                unConfiguredList = data;
                refreshLayout.setRefreshing(false);
                listAdapter.setAllItems(unConfiguredList);
            }
        };
    }

    /**
     * Makes two synchronous calls in order, invites first, then requests, and the returned list
     * keeps that order.
     */
    private List<DisplayableItem> getInvitesAndRequestsInternal() throws Exception {
        List<DisplayableItem> downloadedItem = new LinkedList<>();

        Map<String, String> locProperties = new HashMap<>();

        // The first call asks for invites of the IN kind that are not overdue and have the NEW
        // status.
        locProperties.put("kind", InviteKind.IN.getValue());
        locProperties.put("overdue", "false");
        locProperties.put("statuses", InviteStatus.NEW.getStatus());

        Response<List<InviteData>> invitesResponse = Rest2.apiService.downloadInvites(locProperties).execute();

        // A non-successful response throws HttpException, which the try/catch in downloadItems
        // turns into onError. If the requests call fails after the invites call succeeded, the
        // invites are discarded too and nothing partial is delivered.
        if (!invitesResponse.isSuccessful()) throw new HttpException(invitesResponse);

        List<InviteData> invites = invitesResponse.body();

        downloadedItem.addAll(invites);

        // The same map is reused, so kind and overdue carry over, and only statuses is widened to
        // the NEW status, a comma, then the MODERATED status.
        locProperties.put("statuses", InviteStatus.NEW.getStatus() + "," + InviteStatus.MODERATED.getStatus());
        
        Response<List<RequestData>> requestsResponse = Rest2.apiService.downloadUsersRequests(locProperties).execute();

        if (!requestsResponse.isSuccessful()) throw new HttpException(requestsResponse);

        List<RequestData> requests = requestsResponse.body();

        downloadedItem.addAll(requests);

        return downloadedItem;
    }
    //endregion

    //region Subscribers
    private Subscriber<InviteData> getSubscriberForInviteStatusChange(boolean isInviteAccepted) {
        // Handles the server's reply to an invite status change. An accepted invite triggers a
        // dictionary refresh, and the list is redrawn only after that refresh finishes. A refused
        // invite redraws at once.
        return new Subscriber<InviteData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // On failure the progress row shown by onInviteAccept or onInviteReject is
                // replaced by the unchanged cache.
                Exc.showErrorDialog(getActivity(), throwable);
                listAdapter.setAllItems(unConfiguredList);
            }

            @Override
            public void onNext(InviteData inviteData) {
                DisplayableItem itemForRemove = null;

                // The invite is removed only if the status returned by the server is neither NEW
                // nor MODERATED; if the server still reports one of those, the row stays.
                if (!inviteData.getStatus().equals(InviteStatus.NEW)
                        && !inviteData.getStatus().equals(InviteStatus.MODERATED)) {
                    // Matches cached invites by id with equals; the loop does not stop early, so
                    // if two cached invites shared an id the last one would be chosen.
                    for (DisplayableItem item : unConfiguredList) {
                        if (item instanceof InviteData) {
                            if (((InviteData) item).getId().equals(inviteData.getId())) {
                                itemForRemove = item;
                            }
                        }
                    }
                }

                if (itemForRemove != null) {
                    // Removes by reference, so only the matched item leaves the list even if other
                    // items compare equal.
                    unConfiguredList.remove(itemForRemove);
                }

                if (isInviteAccepted) {
                    // Replaces the held subscription with the dictionary update;
                    // getSubscriberForCatalogsUpdate then redraws the cache.
                    subscription = updateAllDictionaries()
                            .subscribe(getSubscriberForCatalogsUpdate());
                } else {
                    listAdapter.setAllItems(unConfiguredList);
                }
            }
        };
    }

    private Subscriber<RequestData> getSubscriberForRequestStatusChange() {
        // Mirrors the invite subscriber for requests, matching only RequestData items, with no
        // dictionary refresh: the list is redrawn right after removal.
        return new Subscriber<RequestData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                Exc.showErrorDialog(getActivity(), throwable);
                listAdapter.setAllItems(unConfiguredList);
            }

            @Override
            public void onNext(RequestData requestData) {
                DisplayableItem itemForRemove = null;

                if (!requestData.getStatus().equals(InviteStatus.NEW)
                        && !requestData.getStatus().equals(InviteStatus.MODERATED)) {
                    for (DisplayableItem item : unConfiguredList) {
                        if (item instanceof RequestData) {
                            if (((RequestData) item).getId().equals(requestData.getId())) {
                                itemForRemove = item;
                            }
                        }
                    }
                }

                if (itemForRemove != null) {
                    unConfiguredList.remove(itemForRemove);
                }

                listAdapter.setAllItems(unConfiguredList);
            }
        };
    }

    private Subscriber<Boolean> getSubscriberForCatalogsUpdate() {
        // Both outcomes redraw the cache, which by now already lacks the accepted invite; an error
        // also shows a dialog.
        return new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Exc.showErrorDialog(getActivity(), e);
                listAdapter.setAllItems(unConfiguredList);
            }

            @Override
            public void onNext(Boolean update) {
                listAdapter.setAllItems(unConfiguredList);
            }
        };
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // The service state is read once here and used both to connect the location listener and
        // to update the notice.
        boolean isSwitchedOn = TrackerManager.isServiceRunning();

        if (isSwitchedOn) connectLocationListener();

        // Refreshes the top container so tracker or profile changes made while the fragment was
        // paused are shown.
        listAdapter.updateTopContainer();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(trackerReceiver,
                new IntentFilter("tracker"));

        changeNotificationText(isSwitchedOn);

        // Network changes are delivered to networkStateChanged until onPause unregisters the
        // receiver.
        networkChangeReceiver.register(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops listening for location provider updates while the screen is not visible.
        disconnectLocationListener();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(trackerReceiver);

        networkChangeReceiver.unregister(getActivity());
    }

    //region Geolocation managment
    private void connectLocationListener() {
        // Detaches first, so calling this again, as the permission callback in onMonitoringSwitch
        // does, starts from a detached listener.
        disconnectLocationListener();

        // The service state is checked again here, so callers need not guarantee it; when the
        // service is stopped the listener stays detached.
        if (TrackerManager.isServiceRunning()) {
            locationProvidersStateListener.connect();
            locationProvidersStateListener.refreshData();

            changeLocationNotificationState(locationProvidersStateListener
                            .isNetworkLocationProviderEnable(),
                    locationProvidersStateListener.isGpsLocationProviderEnable());
        }
    }

    private void disconnectLocationListener() {
        // removeUpdates is only called when location permission is granted; without it the
        // listener is left as it is.
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            locationManager.removeUpdates(locationProvidersStateListener);
        }
    }
    //endregion

    //region Switching tracking state
    private void switchTrackingState(boolean isSwitched) {

        // isSwitched is the state the user wants. The tracker is touched only when that differs
        // from the current one. For example, isSwitched=true with the service stopped gives
        // true==true and starts it; isSwitched=false with the service running gives false==false
        // and stops it. When the service is already in the wanted state, nothing starts or stops.
        boolean isTrackingServiceStopped = !TrackerManager.isServiceRunning();

        if (isTrackingServiceStopped == isSwitched) {
            if (!isTrackingServiceStopped) {
                FabricManager.sendMetric("onClick monitoring disabled");
                TrackerManager.stopTracker();
            } else {
                FabricManager.sendMetric("onClick monitoring enabled");
                MyApp.getTrackingManager().startTracker();
                
                // After starting, shows the dialog that points the user to the device's auto-start
                // settings.
                TrackerManager.showDialogForAutoStartSettings(getActivity(), false, R.style
                        .AlertDialogStyle);
            }
        }

        // Turning on recomputes the notice from provider state; turning off hides the notice
        // outright.
        if (isSwitched) {
            changeNotificationText(isSwitched);
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Notification managment
    private void changeNotificationText(boolean isServiceRunning) {
        // When the service is not running, the notice is left unchanged; callers that turn
        // tracking off hide it themselves.
        if (isServiceRunning) {
            changeLocationNotificationState(locationProvidersStateListener
                            .isNetworkLocationProviderEnable(),
                    locationProvidersStateListener
                            .isGpsLocationProviderEnable());
        }
    }

    /**
     * Called by the location provider listener and from this fragment. The isAdded guard matters
     * because getString needs an attached fragment.
     */
    @Override
    public void changeLocationNotificationState(boolean isNetworkEnable,
                                                boolean isGpsEnable) {
        if (isAdded()) {

            // The settings button is visible by default and hidden only in the offline case, where
            // opening location settings would not help.
            noticeAction.setVisibility(View.VISIBLE);

            // Cases: neither provider on shows the must-activate message. Both on hides the notice
            // when online and otherwise shows an internet warning. Exactly one on falls to the
            // last branch: GPS off shows the must-activate message, network off shows the
            // recommendation. For example, gps=true and network=false shows the recommendation
            // text.
            if (!isNetworkEnable && !isGpsEnable) {
                noticeTitle.setText(getString(R.string
                                .tracker_lib_must_activate_geolocation));

                noticeLayout.setVisibility(View.VISIBLE);
            } else if (isGpsEnable && isNetworkEnable) {
                if (MyApp.getInstance().isNetworkStateOnline()) {
                    noticeLayout.setVisibility(View.GONE);
                } else {
                    noticeTitle.setText(getString(R.string
                                    .tracker_lib_need_internet_for_location_sending));

                    noticeLayout.setVisibility(View.VISIBLE);
                    noticeAction.setVisibility(View.GONE);
                }
            } else {
                noticeLayout.setVisibility(View.VISIBLE);

                if (!isGpsEnable) {
                    noticeTitle.setText(getString(R
                            .string.tracker_lib_must_activate_gps_cell_location));
                } else {
                    noticeTitle.setText(getString(R.string
                            .tracker_lib_recommend_activate_gps_cell_location));
                }
            }
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers and the location listener are created here, before onCreateView and onResume
        // use them; the activity must already be attached to get the location service.
        trackerReceiver = new TrackerReceiver();
        networkChangeReceiver = new SystemNetworkChangeReceiver.NetworkChangesReceiver(this);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationProvidersStateListener = new LocationProvidersStateListener(locationManager, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The profile menu is inflated only while the navigation drawer is closed.
        if (!hostNavigation.isDrawerOpen()) {
            inflater.inflate(R.menu.profile_menu, menu);
            // The tracker log item is forced visible whatever its default in the menu resource.
            menu.findItem(R.id.tracker_log).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String getTitle() {
        // The title is the account name, or null when no account is logged in.
        return MyApp.getAccount() == null ? null : MyApp.getAccount().getName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed item counts as handled; other ids fall back to the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.logout:
                MyApp.logoutFromApp(getActivity());
                break;
            case R.id.launch_god_mode:
                FabricManager.sendMetric("onClick local track");
                getActivity().startActivity(TrackMapActivity.getGodModeIntent());
                break;
            case R.id.tracker_settings:
                startActivity(new Intent(getActivity(), TrackingSettingsActivity.class));
                break;
            case R.id.tracker_log:
                startActivity(new Intent(getActivity(), TrackingLogActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void networkStateChanged() {
        // A network change recomputes the notice, which only changes while the tracking service is
        // running.
        changeNotificationText(TrackerManager.isServiceRunning());
    }


    //region OnDataInIncomingClickListener callbacks
    @Override
    public void onInviteAccept(InviteData inviteData) {
        // Shows progress while the status change runs; the subscriber replaces it with the updated
        // or unchanged cache.
        listAdapter.showInvitesRequestsProgress();

        // Sends the ACCEPTED status; the true flag tells the subscriber to refresh dictionaries
        // before redrawing.
        subscription = Rest2.apiService.changeInviteStatusAsObs(inviteData.getId(),
                new InviteRequestStatusChange(InviteStatus.ACCEPTED))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForInviteStatusChange(true));
    }

    @Override
    public void onInviteReject(InviteData inviteData) {
        listAdapter.showInvitesRequestsProgress();

        subscription = Rest2.apiService.changeInviteStatusAsObs(inviteData.getId(),
                new InviteRequestStatusChange(InviteStatus.REFUSED))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForInviteStatusChange(false));
    }

    @Override
    public void onRequestAccept(RequestData requestData) {
        // Only MODERATED requests are accepted directly. Any other status opens the accept screen
        // from the host activity with the request code that onActivityResult checks.
        if (requestData.getStatus().equals(InviteStatus.MODERATED)) {
            listAdapter.showInvitesRequestsProgress();

            subscription = Rest2.apiService.changeRequestStatus(requestData.getId(),
                    new InviteRequestStatusChange(InviteStatus.ACCEPTED))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getSubscriberForRequestStatusChange());
        } else {
            getActivity().startActivityForResult(IncomingRequestAcceptActivity.Companion.getIntent(getActivity(),
                    requestData.getId()), IncomingRequestAcceptActivity.Companion.getREQUEST_CHANGED_REQUEST_CODE());
        }
    }

    @Override
    public void onRequestReject(RequestData requestData) {
        // Rejection is sent directly whatever the request's current status.
        listAdapter.showInvitesRequestsProgress();

        subscription = Rest2.apiService.changeRequestStatus(requestData.getId(),
                new InviteRequestStatusChange(InviteStatus.REFUSED))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberForRequestStatusChange());
    }

    @Override
    public void onInviteClick(InviteData inviteData) {
    }

    @Override
    public void onRequestClick(RequestData requestData) {
    }
    //endregion

    //region OnDataInProfileTopContainerClickListener callbacks
    @Override
    public void onFioClick() {
        // Started through the host activity with this fragment's request code for name editing.
        getActivity().startActivityForResult(ProfileEditActivity.Companion.getIntent(getActivity()),
                USER_NAME_EDIT_REQUEST_CODE);
    }

    @Override
    public void onMonitoringSwitch(final boolean isSwitched) {
        // On a device without GPS, switching on shows a toast and refreshes the top container to
        // reset the switch; switching off does nothing.
        if (MyApp.getInstance().isGpsExists()) {
            if (isSwitched) {
                BaseActivity parentActivity = (BaseActivity) getActivity();
                if (parentActivity != null) {
                    // Turning tracking on needs the monitoring permission. Only after it is
                    // granted is the tracker switched and the location listener connected. With no
                    // host activity the request is dropped.
                    parentActivity.invokeWithPermissions(new BaseActivity.PermissionCallbackObject() {
                        @Override
                        public ApplicationPermission getNeedingPermission() {
                            return ApplicationPermission.MonitoringPermission;
                        }

                        @Override
                        public void permissionSuccessCallback() {
                            switchTrackingState(isSwitched);
                            connectLocationListener();
                        }
                    }, BaseActivity.RationaleType.NoRationale);
                }
            } else {
                // Turning tracking off needs no permission check.
                switchTrackingState(isSwitched);
            }
        } else if (isSwitched) {
            Toast.makeText(MyApp.context, getString(R.string.device_has_no_gps),
                    Toast.LENGTH_LONG).show();

            listAdapter.updateTopContainer();
        }
    }

    @Override
    public void onSettingsClick() {
        Intent intent = new Intent(getActivity(), BaseSettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSetCurLocationClick() {
        Intent intent = new Intent(MyApp.context, MarkMeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPhotoClick(View v) {
        // With no photo data there is no full-size photo to open, so the tap is ignored.
        if (MyApp.getAccount().getPhotoData() == null) return;

        ImageView iv = (ImageView) v;
        // The view is cast to ImageView and its drawable to BitmapDrawable; a missing drawable
        // shows a toast instead of opening the viewer.
        BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
        if (bd == null || MyApp.getAccount().getPhotoData() == null) {
            Toast.makeText(getActivity(), getString(R.string.problems_with_photo), Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap bm = bd.getBitmap();
        JUserPhotoData pd = MyApp.getAccount().getPhotoData();
        String lurl = PhotoUrlFactory.getUrlForUserPhoto(MyApp.getAccount().getId());
        String fname = pd.getName();
        // The cache key joins the photo id, an underscore, the name and "full_size"; for example
        // id 7 and name a.jpg give 7_a.jpgfull_size.
        String key = pd.getId()+ "_" +pd.getName() + "full_size";

        Intent intent = BitmapViewerActivity.getIntent(getActivity(), new ImageDataForFullSizeViewing(lurl, fname, key));
        // The viewer opens with a scale-up animation from the tapped view's current bitmap,
        // anchored at the view's top-left corner.
        Bundle b = ActivityOptions.makeThumbnailScaleUpAnimation(v, bm, 0, 0).toBundle();
        getActivity().startActivity(intent, b);
    }
    //endregion

    //region Other callbacks
    @Override
    public void onDestroyView() {
        // Cancels the held subscription so its callbacks no longer run against this fragment's
        // views after they are destroyed.
        if (subscription != null) subscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until the download subscriber turns it off in onNext or onError.
        refreshLayout.setRefreshing(true);
        downloadItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the list only when the accept screen returns RESULT_OK with its own request
        // code.
        if (requestCode == IncomingRequestAcceptActivity.Companion.getREQUEST_CHANGED_REQUEST_CODE() && resultCode == Activity.RESULT_OK) {
            listAdapter.showInvitesRequestsProgress();
            downloadItems();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    private class TrackerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("tracker_stop_command", false)
                    || intent.getBooleanExtra("tracker_start_command", false)) {
                listAdapter.updateTopContainer();
            }

            if (intent.getBooleanExtra("tracker_providers_status_changed", false)) {
                listAdapter.updateTopContainer();
            }
        }
    }
}
