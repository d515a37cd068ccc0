/*
 * Shows one user's track for a chosen day as a map polyline with control-point markers, a list of
 * control points and a range bar, narrowed to a chosen time window. PointsLoader fetches a day of
 * points in the background, from the server or, in god mode, from the local tracker.
 * prepareDataForViewing then filters them into mLocalPoints and rebuilds map, list and range bar
 * once the map is ready. The list, range bar and map each report a selected control-point index to
 * one shared observable, tagged with their own observer. Pickers, refresh and returning after a
 * minute away all lead to a new load or rebuild.
 */
package ru.gs.geotasks.user.track;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.appyvet.rangebar.RangeBar;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.container.UpdatableContentFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.user.BasePoint;
import ru.gs.geotasks.user.track.observersForTrack.ObservableForTrackManagement;
import ru.gs.geotasks.user.track.observersForTrack.ObserverForList;
import ru.gs.geotasks.user.track.observersForTrack.ObserverForMap;
import ru.gs.geotasks.user.track.observersForTrack.ObserverForRangeBar;
import ru.gs.geotasks.utils.DateFormatter;
import ru.gs.geotasks.utils.DatePickerFragment;
import ru.gs.geotasks.utils.GPlayServicesUtil;
import ru.gs.geotasks.utils.TimePickerFragment;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.draralor.tracker.TrackerManager;

/**
 * Besides being the screen's fragment, it answers the map manager's callbacks: marker clicks come
 * back through setValueForObservable, and the map side reads point data by position through the
 * adapter-backed getters at the end.
 */
public class MapListFragmentForTrack extends UpdatableContentFragment implements UserTrackMapManager.UserTrackMapManagerInteraction {

    /**
     * Argument keys. USER_TRACK carries points passed in directly, and TRACK_DATE carries the day
     * start in ms, where 0 or absent means today.
     */
    public static final String USER_TRACK = "user_track";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String TRACK_DATE = "track_date";
    public static final String TRACK_MODE_TITLE = "TRACK_MODE";
    /**
     * Stored under TRACK_MODE_TITLE. GOD_MODE reads points from the local tracker instead of the
     * server and needs no network for date changes or refresh.
     */
    public static final int NORMAL_MODE = 0;
    public static final int GOD_MODE = 1;

    /**
     * One minute. onStart reloads the track only if the fragment was stopped for longer than this.
     */
    public static final long TIME_BETWEEN_UPDATING_TRACK_IN_MILLIS = 60000;

    private Calendar mDayCalendar;
    private Calendar mTimeCalendarFrom;
    private Calendar mTimeCalendarTo;
    /**
     * Midnight of the current day in ms. setTextForButtonWithDate compares against it to decide
     * whether the date button reads "today".
     */
    private long mTodayInMillis;
    /**
     * Start (00:00) of the day whose points are loaded, and the base for the time window bounds.
     */
    private long mDayInMillisOnWhichBuiltTrack;

    private BaseAdapterForPointsList mAdapterForPointsList;

    private ViewSwitcher mViewSwitcher;
    /**
     * mShowMapBtn and mShowListBtn are the opposite of which view is showing. onCreateOptionsMenu
     * reads them to decide which toggle item to show.
     */
    private boolean mMapShowed = true;
    private boolean mShowMapBtn = false;
    private boolean mShowListBtn = true;
    /**
     * Guard for the map callback in prepareDataForViewing. While true, a rebuild is skipped, so
     * anything that changes the data must reset it first.
     */
    private boolean mIsTrackBuilt = false;
    /**
     * Set after a new load or a time window change. The next rebuild then selects the last control
     * point instead of restoring the observable's current progress.
     */
    private boolean mPointsWereUpdated = false;

    private Button mButtonWithDate;
    private Button mButtonWithTimeFrom;
    private Button mButtonWithTimeTo;

    private long mUserId;
    private String mUserName;
    /**
     * All points of the loaded day. mLocalPoints is the subset inside the time window, in the same
     * order, and is what gets drawn.
     */
    private List<? extends BasePoint> mPoints;
    private List<BasePoint> mLocalPoints;
    private int mCurrentMode;

    private FrameLayout mInformationViewLayout;
    private TextView mInformationTextView;

    private DatePickerFragment mDatePickerFragment;
    private TimePickerFragment mTimeFromPickerFragment;
    private TimePickerFragment mTimeToPickerFragment;

    private PointsLoader mPointsLoader;

    private RangeBar mRangeBar;
    /**
     * Range bar pin labels, keyed 0..n-1 in control-point order. The same index is the adapter
     * position and the value sent through the observable.
     */
    private HashMap<Integer, String> mPinValues = new HashMap<>();
    private int countControlPoints;

    private ObserverForList mObserverForList;
    private ObserverForMap mObserverForMap;
    private ObserverForRangeBar mObserverForRangeBar;
    private ObservableForTrackManagement mObservableForTrackManagement;

    private ListView mListViewWithPoints;

    /**
     * Time of the last onStop in ms. 0 means the fragment has not been stopped since the last
     * onStart.
     */
    private long exitTime;

    private UserTrackMapManager mUserTrackMapManager;

    /**
     * Ends as the last control point inside the window. It gets the marker for the current moment,
     * or null when there is none.
     */
    private BasePoint mLastSelectedControlPoint;

    @Override
    protected void onCircleUpdated(long newCircleId) {
    }

    /**
     * Carries no user id or date, so onCreate reads 0 for both. The day falls back to today, and
     * the loader always runs.
     */
    public static MapListFragmentForTrack newGodModeInstance() {
        MapListFragmentForTrack fragment = new MapListFragmentForTrack();

        Bundle args = new Bundle();
        args.putInt(TRACK_MODE_TITLE, GOD_MODE);
        fragment.setArguments(args);

        return fragment;
    }

    public static MapListFragmentForTrack newInstance(long user_id, long dayForTrack, String userName,
                                                      ArrayList<PointsForTrack.MyPoint> pointList) {
        // The point list is added to the same Bundle the three-argument factory created, so
        // getArguments() is non-null here.
        MapListFragmentForTrack fragment = newInstance(user_id, dayForTrack, userName);

        if(pointList != null)
            fragment.getArguments().putParcelableArrayList(USER_TRACK, pointList);

        return fragment;
    }

    public static MapListFragmentForTrack newInstance(long user_id, long dayForTrack, String userName) {
        MapListFragmentForTrack fragment = new MapListFragmentForTrack();

        Bundle args = new Bundle();
        args.putInt(TRACK_MODE_TITLE, NORMAL_MODE);
        args.putLong(USER_ID, user_id);
        args.putLong(TRACK_DATE, dayForTrack);
        args.putString(USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments must keep a public no-argument constructor so the framework can re-create them
     * from their arguments.
     */
    public MapListFragmentForTrack(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes. onCreate and its initial load run
        // once, while onCreateView runs again for each new view.
        setRetainInstance(true);
        mUserTrackMapManager = new UserTrackMapManager(this);
        mUserId = getArguments().getLong(USER_ID);
        mDayInMillisOnWhichBuiltTrack = getArguments().getLong(TRACK_DATE);
        mUserName = getArguments().getString(USER_NAME);

        // Points passed in come in the opposite order to what is drawn and are reversed to match.
        // PointsLoader reverses server results the same way.
        ArrayList<PointsForTrack.MyPoint> temp = getArguments().getParcelableArrayList(USER_TRACK);

        if(temp != null)
            mPoints = temp;

        mCurrentMode = getArguments().getInt(TRACK_MODE_TITLE, 0);

        // mLocalPoints must be non-null before the first filtering. getLocalPointsByTimeBounds
        // clears and refills it in place.
        if(mPoints == null){
            mPoints = new ArrayList<>();
            mLocalPoints = new LinkedList<>();
        }
        else{
            Collections.reverse(mPoints);
            mLocalPoints = new ArrayList<>(mPoints);
        }
        // initDateTime must run before initDateTimePickerDialogs, which reads the calendars it
        // sets, and before PointsLoader gets the day start.
        initDateTime();
        initDateTimePickerDialogs();
        mPointsLoader = new PointsLoader(mDayInMillisOnWhichBuiltTrack);

        if(isGodMode()){
            mAdapterForPointsList = new AdapterForPointsListGodMode(getActivity(), R.layout.item_for_points_list);
            mPointsLoader.execute();
        }
        else{
            mAdapterForPointsList = new AdapterForPointsList(getActivity(), R.layout.item_for_points_list);

            // With points passed in, nothing is loaded at start. Offline with no points, the
            // screen stays empty until a date is picked or refresh is used.
            if(mPoints.isEmpty() && MyApp.getInstance().isNetworkStateOnline()){
                mPointsLoader.execute();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The map is rebuilt only after it is ready. Without a prior reset of mIsTrackBuilt this
        // call does nothing, because the map callback in prepareDataForViewing skips built tracks.
        mUserTrackMapManager.getMapFragment().getMapAsync(googleMap -> {
            prepareDataForViewing(false);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view means a new empty map, so the next prepareDataForViewing must redraw
        // everything.
        mIsTrackBuilt = false;
        View v = inflater.inflate(R.layout.map_list_seekbar_fragment, container, false);

        mViewSwitcher = (ViewSwitcher) v.findViewById(R.id.view_switcher_map_list);
        mInformationViewLayout = (FrameLayout) v.findViewById(R.id.information_view_in_user_track);
        mInformationTextView = (TextView) v.findViewById(R.id.information_text_view);
        mRangeBar = (RangeBar) v.findViewById(R.id.rangebar);
        mListViewWithPoints = (ListView) v.findViewById(R.id.list_view_in_track);

        // Only the right pin's index is used. With fewer than two control points the bar is hidden
        // and its events are ignored.
        mRangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            if(countControlPoints > 1 && mLocalPoints.size() > 1)
                mObservableForTrackManagement.setValue(rightPinIndex, mObserverForRangeBar);
        });

        mListViewWithPoints.setAdapter(mAdapterForPointsList);
        mListViewWithPoints.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewWithPoints.setOnItemClickListener((parent, itemView, position, id) -> {
            // On phones, tapping a list row switches back to the map before the selection is sent,
            // so the chosen point is visible.
            if(!MyApp.isTabletInLandScapeMode())
                bodyViewChanged();

            mObservableForTrackManagement.setValue(position, mObserverForList);
        });

        // initializeObservers must follow the findViewById calls, because the observers take the
        // list view and range bar. The listeners above read mObservableForTrackManagement only
        // when fired, so they see the instance created here.
        initDateTimeButtons(v);
        mUserTrackMapManager.initializeMap();
        initializeObservers();

        // A load started in onCreate may still be running when the view is created. In that case
        // the loading overlay is shown and the buttons stay disabled until it finishes.
        if (!mPointsLoader.getStatus().equals(AsyncTask.Status.RUNNING) )
            setUpInfoWindow();
        else{
            showProgressInformationView();
        }

        // On phones, shows whichever of map or list was visible before the view was re-created.
        if(!MyApp.isTabletInLandScapeMode()){
            showMap(mMapShowed);
        }
        return v;
    }

    private void initDateTimeButtons(View v){

        mButtonWithDate = (Button)v.findViewById(R.id.date_for_track);
        mButtonWithDate.setOnClickListener(view -> {
            // The same dialog instance is reused for every click. Calling show() on a fragment
            // that is already added would fail, so any old instance is removed first.
            if (mDatePickerFragment.isAdded())
                getChildFragmentManager().beginTransaction().remove(mDatePickerFragment).commit();

            mDatePickerFragment.show(getChildFragmentManager(), "DatePickerDialog");
        });

        mButtonWithTimeFrom = (Button)v.findViewById(R.id.time_from_for_track);
        mButtonWithTimeFrom.setOnClickListener(view -> {
            if (mTimeFromPickerFragment.isAdded())
                getChildFragmentManager().beginTransaction().remove(mTimeFromPickerFragment).commit();

            mTimeFromPickerFragment.show(getChildFragmentManager(), "TimeFromPickerDialog");
        });

        mButtonWithTimeTo = (Button)v.findViewById(R.id.time_to_for_track);
        mButtonWithTimeTo.setOnClickListener(view -> {
            if (mTimeToPickerFragment.isAdded())
                getChildFragmentManager().beginTransaction().remove(mTimeToPickerFragment).commit();

            mTimeToPickerFragment.show(getChildFragmentManager(), "TimeToPickerDialog");
        });

        setTextForButtonWithDate();
        setTextForButtonWithTimeFrom();
        setTextForButtonWithTimeTo();
    }

    /**
     * A fresh observable is created for each view. Each source tags its updates with its own
     * observer: the list, the range bar, and the map through this fragment.
     */
    private void initializeObservers(){
        mObservableForTrackManagement = new ObservableForTrackManagement();
        mObserverForList = new ObserverForList(mObservableForTrackManagement, mListViewWithPoints);
        mObserverForRangeBar = new ObserverForRangeBar(mObservableForTrackManagement, mRangeBar);
        mObserverForMap = new ObserverForMap(mObservableForTrackManagement, this);

        mObservableForTrackManagement.addObserver(mObserverForList);
        mObservableForTrackManagement.addObserver(mObserverForRangeBar);
        mObservableForTrackManagement.addObserver(mObserverForMap);
    }

    private void initDateTimePickerDialogs(){
        mDatePickerFragment = new DatePickerFragment((view, year, monthOfYear, dayOfMonth) -> {
            // A new date means a network load, unless in god mode. Offline, the pick is dropped
            // and the dialog's stored date is left unchanged.
            if(MyApp.getInstance().isNetworkStateOnline() || isGodMode()){
                setSelectedDate(new GregorianCalendar(year, monthOfYear, dayOfMonth));
                mDatePickerFragment.setmYear(year);
                mDatePickerFragment.setmMonth(monthOfYear);
                mDatePickerFragment.setmDay(dayOfMonth);
            }
            else{
                Toast.makeText(getActivity(), getResources().getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
            }
        }, mDayCalendar.get(Calendar.YEAR), mDayCalendar.get(Calendar.MONTH), mDayCalendar.get(Calendar.DAY_OF_MONTH));

        // The picker's upper limit is one day after the day it opens on, taken from mDayCalendar
        // at creation.
        mDatePickerFragment.setMaxDate(mDayCalendar.getTimeInMillis() + 86400000L);

        mTimeFromPickerFragment = new TimePickerFragment((view, hourOfDay, minute) -> {
            setSelectedTime(hourOfDay, minute, true);
        }, mTimeCalendarFrom.get(Calendar.HOUR_OF_DAY), mTimeCalendarFrom.get(Calendar.MINUTE));

        mTimeToPickerFragment = new TimePickerFragment((view, hourOfDay, minute) -> {
            setSelectedTime(hourOfDay, minute, false);
        }, mTimeCalendarTo.get(Calendar.HOUR_OF_DAY), mTimeCalendarTo.get(Calendar.MINUTE));
    }

    /**
     * prepares main parameters starting with Today, i.e. 0:00
     */
    public void initDateTime(){
        // Clearing and setting only year, month and day leaves the calendar at 00:00:00.000 of
        // today in the default time zone.
        mDayCalendar = Calendar.getInstance();

        int yearOfNowDay = mDayCalendar.get(Calendar.YEAR);
        int day = mDayCalendar.get(Calendar.DAY_OF_MONTH);
        int month = mDayCalendar.get(Calendar.MONTH);
        mDayCalendar.clear();
        mDayCalendar.set(yearOfNowDay, month, day);//get today in ms

        mTodayInMillis = mDayCalendar.getTimeInMillis();

        if(mDayInMillisOnWhichBuiltTrack == 0)
            mDayInMillisOnWhichBuiltTrack = mTodayInMillis;
        mDayCalendar.setTimeInMillis(mDayInMillisOnWhichBuiltTrack);

        mTimeCalendarFrom = Calendar.getInstance();
        mTimeCalendarFrom.setTimeInMillis(mDayInMillisOnWhichBuiltTrack);
        mTimeCalendarTo = Calendar.getInstance();
        // Upper bound is the last millisecond of the day, so the window covers the whole day
        // inclusively.
        mTimeCalendarTo.setTimeInMillis(mDayInMillisOnWhichBuiltTrack + 86400000L - 1);
    }

    public void setSelectedTime(int hour, int minute, boolean isTimeFromSelected){

        // Minutes since midnight converted to ms. For example, 09:30 gives (9*60+30)*60*1000 =
        // 34,200,000. The maximum, 23:59, is 86,340,000, which still fits in an int.
        long timeInMillis = mDayInMillisOnWhichBuiltTrack + (hour * 60 + minute) * 60 * 1000;

        if(isTimeFromSelected){
            // The start must stay strictly before the end, and the end strictly after the start in
            // the other branch. Otherwise only a toast is shown and nothing changes.
            if(timeInMillis < mTimeCalendarTo.getTimeInMillis()){
                mTimeCalendarFrom.setTimeInMillis(timeInMillis);
                setTextForButtonWithTimeFrom();
                mTimeFromPickerFragment.updateTime(hour, minute);
                // The map is cleared and the flags reset so the rebuild draws only the points
                // inside the new window and selects its last control point.
                mUserTrackMapManager.clearMapWithTileSaving();

                mIsTrackBuilt = false;
                mPointsWereUpdated = true;
                prepareDataForViewing(false);
            }
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.exception_on_time_selection), Toast.LENGTH_SHORT).show();
        }
        else{
            if(timeInMillis > mTimeCalendarFrom.getTimeInMillis()){
                mTimeCalendarTo.setTimeInMillis(timeInMillis);
                setTextForButtonWithTimeTo();
                mTimeToPickerFragment.updateTime(hour, minute);
                mUserTrackMapManager.clearMapWithTileSaving();

                mIsTrackBuilt = false;
                mPointsWereUpdated = true;
                prepareDataForViewing(false);
            }
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.exception_on_time_selection), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void prepareDataForViewing(boolean isCalledFromOnPostExecute){
        // Filtering happens on every call. mLocalPoints is therefore always current for the
        // window, even when the map rebuild below is skipped.
        getLocalPointsByTimeBounds();
        if(!mLocalPoints.isEmpty()){
            mUserTrackMapManager.getMapFragment().getMapAsync(googleMap -> {
                if(!mIsTrackBuilt) {
                    mAdapterForPointsList.clear();
                    countControlPoints = 0;
                    mRangeBar.setVisibility(View.VISIBLE);

                    LatLng nextPoint = null;
                    int i = 0;
                    PolylineOptions polyline = new PolylineOptions();
                    polyline.zIndex(1f);
                    mPinValues.clear();
                    mLastSelectedControlPoint = null;

                    for (BasePoint point : mLocalPoints) {
                        nextPoint = new LatLng(point.getLat(), point.getLng());

                        if (point.isControl()) {
                            // Pins are numbered only for control points. Example: points C,x,C,C
                            // give pins 0,1,2, three adapter rows and three control markers, while
                            // all four points form the polyline.
                            mPinValues.put(i++, DateFormatter.getFormattedTime(point.getTimeInMillis()));
                            mLastSelectedControlPoint = point;
                            mAdapterForPointsList.add(point);
                            mUserTrackMapManager.addControlPoint(nextPoint);
                            countControlPoints++;
                        }
                        polyline.add(nextPoint);
                    }

                    mRangeBar.setPinValues(mPinValues);
                    // nextPoint holds the last filtered point here, which is never null because
                    // this branch requires a non-empty mLocalPoints.
                    mUserTrackMapManager.addFinishMarker(nextPoint);

                    polyline.color(ContextCompat.getColor(getActivity(), R.color.blue_normal)).width(6);
                    googleMap.addPolyline(polyline);

                    if (mLastSelectedControlPoint != null) {
                        mUserTrackMapManager.addMarkerShowedInCurrentTime(mLastSelectedControlPoint);
                    }

                    // The range bar needs at least two control points. Ticks run 0..count-1, so
                    // five control points give tickEnd 4.
                    if (countControlPoints > 1) {
                        mRangeBar.setEnabled(true);
                        mRangeBar.setTickEnd(countControlPoints - 1);
                    } else {
                        mRangeBar.setDefaultValuesToTick();
                        mRangeBar.setVisibility(View.GONE);
                    }

                    // After a rotation or view re-creation with unchanged data, the previous
                    // selection is restored. After new data or a new window, the last control
                    // point is selected, for example index 4 of 5.
                    if (!mPointsWereUpdated && (countControlPoints != 0)) {
                        mObservableForTrackManagement.notifyObservers(mObservableForTrackManagement.getCurrentProgress());
                    } else if (countControlPoints > 0) {
                        mObservableForTrackManagement.notifyObservers(countControlPoints - 1);
                    }

                    mPointsWereUpdated = false;
                    mIsTrackBuilt = true;

                    mUserTrackMapManager.setCameraPositionByNonEmptyPoints(mLocalPoints);
                }
            });
        }
        else{
            // An empty window resets every view and counter, so stale pins or list rows are not
            // left from the previous window.
            mRangeBar.setDefaultValuesToTick();
            mRangeBar.setVisibility(View.GONE);
            mAdapterForPointsList.clear();
            mPinValues.clear();
            countControlPoints = 0;
            mLastSelectedControlPoint = null;
            mIsTrackBuilt = false;
        }

        // The loader's own completion path passes true, so the overlay is updated then whatever
        // status the task reports. Otherwise the overlay is left alone while a load is running.
        if (!mPointsLoader.getStatus().equals(AsyncTask.Status.RUNNING)|| isCalledFromOnPostExecute)
            setUpInfoWindow();
    }

    /**
     * Both bounds are inclusive, so a point at exactly the "to" millisecond is kept. Order follows
     * mPoints.
     */
    public void getLocalPointsByTimeBounds() {
        mLocalPoints.clear();

        for (BasePoint point : mPoints) {
            if (point.getTimeInMillis() >= mTimeCalendarFrom.getTimeInMillis()
                    && point.getTimeInMillis() <= mTimeCalendarTo.getTimeInMillis()) {
                mLocalPoints.add(point);
            }
        }
    }

    private void setUpInfoWindow(){
        // Called once loading is over, so the date and time buttons are re-enabled here whether or
        // not there is anything to show.
        setButtonsClickable(true);
        if(!mLocalPoints.isEmpty())
            mInformationViewLayout.setVisibility(View.GONE);
        else {
            mInformationViewLayout.setVisibility(View.VISIBLE);
            mInformationTextView.setText(getResources().getString(R.string.empty));
        }
    }

    public void setButtonsClickable(boolean clickability){
        mButtonWithDate.setClickable(clickability);
        mButtonWithTimeFrom.setClickable(clickability);
        mButtonWithTimeTo.setClickable(clickability);
    }

    protected void bodyViewChanged() {
        // The toggle works only when Google Play services are available. The menu flags flip
        // together with the view, and invalidateOptionsMenu makes onCreateOptionsMenu read them
        // again.
        if(GPlayServicesUtil.checkIfGServicesAvailable(getActivity())) {
            mMapShowed = !mMapShowed;
            showMap(mMapShowed);
            getActivity().invalidateOptionsMenu();

            mShowListBtn = !mShowListBtn;
            mShowMapBtn = !mShowMapBtn;
        }
    }

    protected void showMap(boolean value){
        mMapShowed = value;

        if(mMapShowed){
            // The ViewSwitcher toggles between the map layout and the list. Checking the current
            // child first makes repeated calls with the same value do nothing.
            if(mViewSwitcher.getCurrentView().getId() != R.id.layout_with_map_and_day_switch_buttons_in_track){
                mViewSwitcher.showPrevious();
            }
        }
        else {
            if (mViewSwitcher.getCurrentView().getId() != R.id.list_view_in_track) {
                // The list is refreshed just before it becomes visible, so it reflects the latest
                // rebuild.
                mAdapterForPointsList.notifyDataSetChanged();
                mViewSwitcher.showNext();
            }
        }

        invalidateActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // exitTime > 0 skips the first start. Example: stopped at t and started at t+90,000
        // triggers a reload when online, while t+30,000 does not.
        if (exitTime > 0
                && Calendar.getInstance().getTimeInMillis() - exitTime > TIME_BETWEEN_UPDATING_TRACK_IN_MILLIS
                && MyApp.getInstance().isNetworkStateOnline()) {
            refreshUserTrack();
        }
        exitTime = 0;
    }

    @Override
    public void onStop() {
        super.onStop();

        exitTime = Calendar.getInstance().getTimeInMillis();
    }

    private void refreshUserTrack() {

        // The label check works because setTextForButtonWithDate writes exactly this string for
        // the current day. Today's midnight is recomputed, so a day that rolled over while away
        // moves the screen to the new day.
        if (mButtonWithDate.getText().equals(getResources().getString(R.string.today))) {
            Calendar calendar = Calendar.getInstance();

            int yearOfNowDay = calendar.get(Calendar.YEAR);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            calendar.clear();
            calendar.set(yearOfNowDay, month, day);//get today in ms

            mTodayInMillis = calendar.getTimeInMillis();
            mDatePickerFragment.updateDate(yearOfNowDay, month, day);
            setSelectedDate(new GregorianCalendar(yearOfNowDay, month, day));
        }
        else
            launchDataLoading(mDayInMillisOnWhichBuiltTrack);
    }

    public void setSelectedDate(GregorianCalendar date){
        // mDayCalendar is updated before setTextForButtonWithDate, which compares it with
        // mTodayInMillis. The window is reset to the whole day, 00:00 to 23:59:59.999.
        mDayInMillisOnWhichBuiltTrack = date.getTimeInMillis();

        mDayCalendar.setTimeInMillis(mDayInMillisOnWhichBuiltTrack);
        mTimeCalendarFrom.setTimeInMillis(mDayInMillisOnWhichBuiltTrack);
        mTimeCalendarTo.setTimeInMillis(mDayInMillisOnWhichBuiltTrack + 86400000L - 1);

        setTextForButtonWithTimeFrom();
        setTextForButtonWithTimeTo();
        setTextForButtonWithDate();

        mTimeFromPickerFragment.updateTime(0, 0);
        mTimeToPickerFragment.updateTime(23, 59);

        launchDataLoading(mDayInMillisOnWhichBuiltTrack);
    }

    public void launchDataLoading(long dateFrom){
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load cannot
        // overwrite mPoints. A new task is built each time because an AsyncTask can be executed
        // only once.
        if(mPointsLoader != null)
            mPointsLoader.cancel(true);

        mPointsLoader = new PointsLoader(dateFrom);
        mPointsLoader.execute();
    }

    private void setTextForButtonWithDate(){

        if(mDayCalendar.getTimeInMillis() != mTodayInMillis)
            mButtonWithDate.setText(DateFormatter.getFormattedDate(mDayCalendar.getTimeInMillis(), DateFormat.MEDIUM));
        else
            mButtonWithDate.setText(getResources().getString(R.string.today));
    }

    private void setTextForButtonWithTimeFrom(){
        mButtonWithTimeFrom.setText(DateFormatter.getFormattedTimeBySimpleFormat(mTimeCalendarFrom.getTimeInMillis()));
    }

    private void setTextForButtonWithTimeTo(){
        mButtonWithTimeTo.setText(DateFormatter.getFormattedTimeBySimpleFormat(mTimeCalendarTo.getTimeInMillis()));
    }

    /**
     * Loads one day of points, [dateFrom, dateFrom + 86,400,000 ms], from the local tracker in god
     * mode or from the server otherwise. It keeps them until onPostExecute replaces mPoints on
     * the main thread, together with mPointsWereUpdated.
     */
    public class PointsLoader extends AsyncTask<Void, Void, RetrofitError> {

        long dateFrom;
        long dateTo;
        List<? extends BasePoint> points;

        public PointsLoader(long currentTimeInMillis){
            this.dateFrom = currentTimeInMillis;
            this.dateTo = currentTimeInMillis + 86400000L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader can start from onCreate before any view exists. mInformationViewLayout
            // and the map fragment are null then, hence the checks.
            mIsTrackBuilt = false;

            if(mInformationViewLayout != null)
                showProgressInformationView();

            mAdapterForPointsList.clear();
            if(mUserTrackMapManager.getMapFragment() != null)
                mUserTrackMapManager.clearMapWithTileSaving();
        }

        @Override
        protected RetrofitError doInBackground(Void... params) {
            RetrofitError error = null;

            try {

                // God mode reads the tracker's stored locations for the current sender id in the
                // same window. Otherwise the server is queried with the circle id, user id and the
                // bounds as ms strings.
                if (isGodMode()) {
                    points = MyLocalPoint.transformPoints(TrackerManager.getLocalLocation(dateFrom,
                            dateTo,
                            MyApp.getTrackingManager().getCurrentSenderId()));
                } else {
                    Map<String, String> options = new HashMap<>();
                    options.put("dateFrom", String.valueOf(dateFrom));
                    options.put("dateTo", String.valueOf(dateTo));

                    // A task cancelled before the request skips the network call and leaves points
                    // null.
                    if(!isCancelled()) {
                        PointsForTrack task = Rest.issues.getPointsForTrack(MyApp.getCurrentCircleId(), mUserId, options);

                        points = Arrays.asList(task.getPoints());

                        if (points != null) {
                            // Arrays.asList is backed by the array and supports set, so reversing
                            // it in place works.
                            Collections.reverse(points);
                        }
                    }
                }
            }catch (RetrofitError e) {
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(RetrofitError error) {
            super.onPostExecute(error);
            // mPoints is replaced even when the fragment is detached, so a later view can use the
            // data. UI work happens only while added.
            if (points != null)
                mPoints = points;
            if(isAdded()) {
                // Set in the error branch too, so the next successful rebuild selects the last
                // control point.
                mPointsWereUpdated = true;
                if(error != null){
                    mInformationTextView.setText(Exc.format(error).getParsedError());
                    mInformationViewLayout.setVisibility(View.VISIBLE);
                    setButtonsClickable(true);
                }
                else
                    mUserTrackMapManager.getMapFragment().getMapAsync(googleMap -> prepareDataForViewing(true));
            }
        }
    }

    /**
     * Shows message that track is loading
     */
    private void showProgressInformationView() {
        mInformationViewLayout.setVisibility(View.VISIBLE);
        mInformationTextView.setText(getResources().getString(R.string.data_loading));
        setButtonsClickable(false);
    }

    private boolean isGodMode() {
        return mCurrentMode == GOD_MODE;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // hostNavigation comes from the superclass. While its drawer is open, this fragment adds
        // no items.
        if (!hostNavigation.isDrawerOpen()) {
            inflater.inflate(R.menu.map_list_menu, menu);
            MenuItem map = menu.findItem(R.id.tasks_on_map);
            MenuItem list = menu.findItem(R.id.tasks_by_list);
            MenuItem refresh = menu.findItem(R.id.refresh);

            // In tablet landscape the map/list toggles are hidden. Otherwise they follow the flags
            // flipped in bodyViewChanged.
            if(MyApp.isTabletInLandScapeMode()){
                map.setVisible(false);
                list.setVisible(false);
                refresh.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else{
                map.setVisible(mShowMapBtn);
                list.setVisible(mShowListBtn);
                refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean onOptionsConsumedByFragment = true;
        switch (item.getItemId()) {
            case R.id.tasks_on_map:
            case R.id.tasks_by_list:
                bodyViewChanged();
                break;
            case R.id.refresh:
                // Refresh needs a connection only in normal mode, because god mode reads local
                // data.
                if(MyApp.getInstance().isNetworkStateOnline() || isGodMode())
                    refreshUserTrack();
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
                break;
            default:
                onOptionsConsumedByFragment = super.onOptionsItemSelected(item);
                break;
        }

        return onOptionsConsumedByFragment;
    }
    @Override
    public String getTitle() {
        if(isGodMode())
            return getString(R.string.local_track);
        else
            return mUserName  + getString(R.string.track);
    }

    @Override
    public void configureRangeBar() {
        mRangeBar.setPinValues(mPinValues);

        // Enabled with any pins but shown only with two or more. This matches the hiding rule in
        // prepareDataForViewing.
        mRangeBar.setEnabled(!mPinValues.isEmpty());

        mRangeBar.setVisibility(mPinValues.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setValueForObservable(LatLng position) {
        // A marker click is turned into an adapter position through its LatLng and sent with the
        // map observer as the source.
        mObservableForTrackManagement.setValue(mAdapterForPointsList.getSelectedPositionByLatLng(position), mObserverForMap);
    }

    @Override
    public void removeAdapterSelection() {
        mAdapterForPointsList.removeSelection();
    }

    @Override
    public LatLng getLatLngByPosition(int position) {
        // Positions here are adapter rows, which hold only control points in pin order, so index n
        // refers to the same point everywhere.
        return mAdapterForPointsList.getLatLngByPosition(position);
    }

    @Override
    public String getAddressByPosition(int position) {
        return mAdapterForPointsList.getAddressByPosition(position);
    }

    @Override
    public long getTimeByPosition(int position) {
        return mAdapterForPointsList.getTimeInMillisByPosition(position);
    }

    @Override
    public int getPointsCount() {
        return mAdapterForPointsList.getCount();
    }

    public UserTrackMapManager getUserTrackMapManager() {
        return mUserTrackMapManager;
    }
}
