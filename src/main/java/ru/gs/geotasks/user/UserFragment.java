/*
 * Shows one circle member's card and keeps the host activity's map in step with that member. The
 * user id arrives through the arguments. onActivityCreated starts a loader in the activity's
 * LoaderManager, and each finished load refills the views, sets the title, hands the marker to the
 * point listener and requests today's track again. A websocket limited to this id runs only
 * between onResume and onPause and posts position reports to the host on the main thread. Views
 * and data can arrive in either order, so fillViews is called from both sides and does nothing
 * until both are there.
 */
package ru.gs.geotasks.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.track.PointsForTrack;
import ru.gs.geotasks.users.WrappedUser;
import ru.gs.geotasks.users.ws.WebSocketManagement;
import ru.gs.geotasks.users.ws.WsData;
import ru.gs.geotasks.users.ws.WsUpdateData;
import ru.gs.geotasks.utils.StatusOptions;

/**
 * One circle member's card: photo, name, phone, e-mail and last known position. The member is
 * loaded by UserDataLoader; the host gets the title, the marker and today's track, and is told when
 * the member's position changes live over the users websocket.
 */
public class UserFragment extends PointFragment<JUser> implements LoaderManager.LoaderCallbacks<WrappedUser>,
        WebSocketManagement.OnPointDeliveryListener {

    /**
     * The host activity must implement this: onAttach casts the activity to it, so any other host
     * fails there with a ClassCastException. All three calls are made on the main thread and only
     * while the fragment is attached.
     */
    public interface UserInteractionListener {
        void setActivityTitle(String name);

        void notifyAboutChanges(double lat, double lon);

        void drawUserTrack(List<PointsForTrack.MyPoint> points);
    }

    /**
     * Bundle key for the user id. newInstance writes it and onCreate reads it back, so the id
     * survives the fragment being recreated.
     */
    private static final String ARG_USER_ID = "ARG_USER_ID";
    /**
     * The loader lives in the activity's LoaderManager, not the fragment's, so this id must not
     * clash with other loaders of the same activity.
     */
    private static final int USER_LOADER_ID = 1;

    private long mUserId;
    /**
     * Null until the first non-null load result, and null again after onLoaderReset; getUser,
     * fillViews and the click handlers all check for that.
     */
    private WrappedUser mWrappedUser;
    /**
     * Last track that loaded successfully. It stays null until a request succeeds and keeps its
     * old value when a later request fails.
     */
    private ArrayList<PointsForTrack.MyPoint> mUserTrack;
    private UserInteractionListener mUserInteractionListener;
    private WebSocketManagement mWebSocketManagement;
    /**
     * At most one track request runs: a new one cancels the previous one, and onDestroy cancels
     * the last.
     */
    private AsyncTask<Void, Void, ArrayList<PointsForTrack.MyPoint>> mTrackLoader;
    /**
     * Formats the last-location time as hours:minutes followed by day.month.year, in the device's
     * time zone; it is used only from main-thread code.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    private CircleImageView mPhotoView;
    private TextView mNameTextView;
    private TextView mPhoneTextView;
    private TextView mEmailTextView;
    private TextView mLastLocationTextView;

    /**
     * Use this rather than the constructor: the id travels only in the arguments, and onCreate
     * requires them to be present.
     */
    public static UserFragment newInstance(long id) {
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUserInteractionListener = (UserInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a track result or a socket report arriving after detach is dropped
        // instead of reaching a finished activity.
        mUserInteractionListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getArguments().getLong(ARG_USER_ID);
        // The socket client reports back to this fragment through OnPointDelivery and is asked
        // about this one user only.
        mWebSocketManagement = new WebSocketManagement(this);
        mWebSocketManagement.setUserIds(Collections.singletonList(mUserId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_fragment, container, false);
        mPhotoView = (CircleImageView) rootView.findViewById(R.id.user_fragment_photo);
        mNameTextView = (TextView) rootView.findViewById(R.id.user_fragment_name);
        mPhoneTextView = (TextView) rootView.findViewById(R.id.user_fragment_phone);
        mEmailTextView = (TextView) rootView.findViewById(R.id.user_fragment_email);
        mLastLocationTextView = (TextView) rootView.findViewById(R.id.user_fragment_last_location);
        // Taps do nothing before the user is loaded or when the phone is unknown; otherwise the
        // dialer opens with the number filled in, without placing the call.
        mPhoneTextView.setOnClickListener(v -> {
            if (getUser() != null && getUser().getPhone() != null)
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getUser().getPhone())));
        });
        // Opens an e-mail app through a mailto: link, under the same null checks as the phone.
        mEmailTextView.setOnClickListener(v -> {
            if (getUser() != null && getUser().getEmail() != null)
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getUser().getEmail())));
        });
        // When the view is rebuilt after the data has already loaded, this fills it at once; on
        // first creation it returns early and onLoadFinished fills it later.
        fillViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under this id and delivers its last
        // result again, so a configuration change does not fetch the user again.
        getActivity().getSupportLoaderManager().initLoader(USER_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The socket is open only between onResume and onPause, and only if the device was online
        // at resume.
        if (MyApp.getInstance().isNetworkStateOnline())
            mWebSocketManagement.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnected unconditionally, even when connect was skipped because the device was
        // offline.
        mWebSocketManagement.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background call, and a cancelled AsyncTask never runs
        // onPostExecute, so no result lands after destroy.
        if (mTrackLoader != null)
            mTrackLoader.cancel(true);
    }

    public JUser getUser() {
        return mWrappedUser != null ? mWrappedUser.getUser() : null;
    }

    public WrappedUser getWrappedUser() {
        return mWrappedUser;
    }

    public ArrayList<PointsForTrack.MyPoint> getUserTrack() {
        return mUserTrack;
    }

    public void refreshData() {
        // restartLoader drops the current loader and starts a new one, so onLoadFinished runs
        // again and also refreshes the marker and today's track.
        getActivity().getSupportLoaderManager().restartLoader(USER_LOADER_ID, null, this);
    }

    private void fillViews() {
        JUser user = getUser();
        // mNameTextView stands for all the views here, since it is null until onCreateView has
        // run.
        if (user == null || mNameTextView == null)
            return;
        StatusOptions.setIconForUser(mPhotoView, user, false);
        mNameTextView.setText(user.getName());
        mPhoneTextView.setText(user.getPhone() != null ? user.getPhone() : getString(R.string.data_unknown));
        mEmailTextView.setText(user.getEmail() != null ? user.getEmail() : getString(R.string.data_unknown));
        // A location with date 0 counts as never reported and shows the unknown text, the same
        // rule WrappedUser uses.
        mLastLocationTextView.setText(user.location != null && user.location.date != 0 ?
                mDateFormat.format(new Date(user.location.date)) : getString(R.string.data_unknown));
    }

    //- - - - -    loading * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    @Override
    public Loader<WrappedUser> onCreateLoader(int id, Bundle args) {
        return new UserDataLoader(getActivity(), mUserId);
    }

    @Override
    public void onLoadFinished(Loader<WrappedUser> loader, WrappedUser data) {
        // A null result leaves the card, the marker and the track as they were.
        if (data == null)
            return;
        mWrappedUser = data;
        fillViews();
        JUser user = data.getUser();
        if (mUserInteractionListener != null)
            mUserInteractionListener.setActivityTitle(user.getName());
        // The list holds the user only when he has a location; otherwise an empty list is still
        // passed, so the listener is called either way.
        List<JUser> markers = new LinkedList<>();
        if (user.location != null)
            markers.add(user);
        if (mPointListener != null)
            mPointListener.setMarkersData(markers);
        // Every load, including one started by refreshData, requests today's track again.
        loadTodayTrack();
    }

    @Override
    public void onLoaderReset(Loader<WrappedUser> loader) {
        mWrappedUser = null;
    }

    /**
     * Today's track of the member, from midnight until now, for the map of the card.
     */
    private void loadTodayTrack() {
        // When offline, no request is made and any earlier track stays in mUserTrack.
        if (!MyApp.getInstance().isNetworkStateOnline())
            return;
        if (mTrackLoader != null)
            mTrackLoader.cancel(true);
        // Truncated to local midnight: called at 15:30:20.500, dateFrom is 00:00:00.000 of the
        // same day and dateTo is the current time, both sent as epoch milliseconds in strings.
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        Map<String, String> options = new HashMap<>();
        options.put("dateFrom", String.valueOf(dayStart.getTimeInMillis()));
        options.put("dateTo", String.valueOf(System.currentTimeMillis()));
        mTrackLoader = new AsyncTask<Void, Void, ArrayList<PointsForTrack.MyPoint>>() {
            @Override
            protected ArrayList<PointsForTrack.MyPoint> doInBackground(Void... voids) {
                try {
                    // Runs synchronously on the background thread; the circle id comes from the
                    // app and the user id from the arguments.
                    PointsForTrack track = Rest.issues.getPointsForTrack(MyApp.getCurrentCircleId(), mUserId, options);
                    // Copied into an ArrayList because the track is kept and passed on in that
                    // form, for example to WrappedUser.openUserTrack.
                    ArrayList<PointsForTrack.MyPoint> points = new ArrayList<>(Arrays.asList(track.getPoints()));
                    return points;
                } catch (Exception e) {
                    // Without the track the card shows the marker only.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<PointsForTrack.MyPoint> points) {
                // A failed request keeps the previous track; an empty track is stored but not
                // drawn.
                if (points != null) {
                    mUserTrack = points;
                    if (mUserInteractionListener != null && !points.isEmpty())
                        mUserInteractionListener.drawUserTrack(points);
                }
            }
        }.execute();
    }

    //- - - - -    live position * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;

    @Override
    public void OnPointDelivery(WsUpdateData wsUpdateData) {
        // Messages without a data list are ignored.
        if (wsUpdateData == null || wsUpdateData.getData() == null)
            return;
        for (WsData wsData : wsUpdateData.getData()) {
            // Reports for other ids are skipped. Each matching entry posts its own update, so
            // several in one message are applied in order.
            if (wsData.getUserId() == mUserId) {
                double lat = wsData.getLat();
                double lon = wsData.getLon();
                // The socket reports on its own thread; the host's map is touched on the main one.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // By the time the post runs, the fragment may be detached or the user not yet
                    // loaded; in either case the report is dropped.
                    if (isAdded() && mUserInteractionListener != null && getUser() != null) {
                        mUserInteractionListener.notifyAboutChanges(lat, lon);
                        fillViews();
                    }
                });
            }
        }
    }
}
