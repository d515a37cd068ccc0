/*
 * Shows one place in one of three modes chosen by its arguments: new, edit, or browse (neither
 * flag set). Loader 1 fetches the place. Its result fills the edit fields, or in browse mode
 * starts loader 2, which fetches the place's events between two user-chosen instants and shows
 * them as a list. In edit mode the first loaded place is copied so existChangedFields can compare
 * it with the working copy that the text watchers change. Each load or new place pushes marker
 * data to the inherited point listener, and radius edits ask the host activity to redraw the
 * circle.
 */
package ru.gs.geotasks.places;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.geotasks.utils.DatePickerFragment;
import ru.gs.geotasks.utils.TimePickerFragment;

public class PlaceFragment extends PointFragment<JPlace> implements LoaderManager.LoaderCallbacks {

	/**
	 * The host activity must implement this, since onAttach casts it. Radius edits call
	 * redrawCircle with the place whose radius was just updated.
	 */
	public interface PlacePointManager {
		public void redrawCircle(JPlace place);
	}

	public static final String ARG_PLACE_ID = "ARG_PLACE_ID";
	public static final String ARG_PLACE_NAME = "ARG_PLACE_NAME";
	/**
	 * Both ids live in the activity's loader manager, so they are shared with anything else that
	 * uses that manager.
	 */
	private static final int PLACE_DATA_LOADER_ID = 1;
	private static final int PLACE_EVENTS_LOADER_ID = 2;
	/**
	 * mPlace is the working place that the text watchers change directly. mPlaceLocalCopy is the
	 * edit-mode baseline taken on the first data load.
	 */
	private JPlace mPlace, mPlaceLocalCopy;
	private long mPlaceId;
	private PlacePointManager mPlacePointManager;
	/**
	 * The date label has the day, the abbreviated month name and a four-digit year. The time label
	 * uses 24-hour hours and minutes.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy"), hourMinuteDateFormat = new SimpleDateFormat("HH:mm");
	private String mOldPlaceName;
	private Button mDateFromBtn, mTimeFromBtn, mDateToBtn, mTimeToBtn;
	/**
	 * These are the bounds of the events query. From starts at today's 00:00 with the current
	 * seconds kept, and To starts at the current moment.
	 */
	private Calendar mCalendarFrom, mCalendarTo;
	private TimePickerFragment mTimePickerFragmentFrom, mTimePickerFragmentTo;
	private DatePickerFragment mDatePickerFragmentFrom, mDatePickerFragmentTo;
	/**
	 * Browse mode is derived as neither edit nor new.
	 */
	private boolean mIsEdit, mIsNew, mIsBrowse;
	private ProgressBar mProgressBar;
	private LinearLayout mEventsLinearLayout;
	private ViewSwitcher mEventsItemsViewSwitcher;
	/**
	 * Holds the progress state requested before the browse views exist; initializeViewForBrowse
	 * applies it.
	 */
	private boolean needToShowProgress;
	private PlacesEventsLayoutAdapter eventsLayoutAdapter;
	private List<JPlaceEvent> placeEvents;

	/**
	 * The arguments are read in onCreate. Passing false for both flags gives browse mode.
	 */
	public static PlaceFragment newInstance(long placeId, String name, boolean isEdit, boolean isNew) {
		PlaceFragment fragment = new PlaceFragment();

		Bundle args = new Bundle();
		args.putLong(ARG_PLACE_ID, placeId);
		args.putString(ARG_PLACE_NAME, name);
		args.putBoolean("is_edit", isEdit);
		args.putBoolean("is_new", isNew);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement PlacePointManager.
		mPlacePointManager = (PlacePointManager) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance skips onCreate when its activity is recreated, so the place,
		// calendars, pickers and event list carry over.
		setRetainInstance(true);
		mIsEdit = getArguments().getBoolean("is_edit");
		mIsNew = getArguments().getBoolean("is_new");
		mIsBrowse = !mIsEdit && !mIsNew;
		mPlaceId = getArguments().getLong(ARG_PLACE_ID);
		mOldPlaceName = getArguments().getString(ARG_PLACE_NAME);
		// restartLoader drops any earlier result, so every freshly created fragment reloads the
		// place. A new place instead starts from an empty JPlace.
		if (!mIsNew)
			getActivity().getSupportLoaderManager().restartLoader(PLACE_DATA_LOADER_ID, null, this);
		if (mIsNew)
			mPlace = new JPlace();
		// The calendars must be set before initializePickers, which reads their fields for the
		// dialogs' initial values.
		if (mIsBrowse) {
			placeEvents = new ArrayList<JPlaceEvent>();
			eventsLayoutAdapter = new PlacesEventsLayoutAdapter(getActivity(), mOldPlaceName);
			mCalendarFrom = Calendar.getInstance();
			mCalendarFrom.set(Calendar.HOUR_OF_DAY, 0);
			mCalendarFrom.set(Calendar.MINUTE, 0);
			mCalendarTo = Calendar.getInstance();
			initializePickers();
			needToShowProgress = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After recreation onCreate does not run again, so an existing loader is reattached here.
		// The events loader is tried first, then the data loader, and initLoader redelivers a
		// result it already has.
		if (!mIsNew) {
			LoaderManager loaderManager = getActivity().getSupportLoaderManager();
			Loader<Object> loader = loaderManager.getLoader(PLACE_EVENTS_LOADER_ID);
			if (loader != null) {
				loaderManager.initLoader(PLACE_EVENTS_LOADER_ID, null, this);
			} else if ((loader = loaderManager.getLoader(PLACE_DATA_LOADER_ID)) != null) {
				loaderManager.initLoader(PLACE_DATA_LOADER_ID, null, this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootLayout = null;
		if (mIsBrowse)
			rootLayout = initializeViewForBrowse(inflater, container);
		else
			rootLayout = initializeViewForUpdate(inflater, container);
		// mPlace is still null while the first load runs; in that case onLoadFinished sets the
		// title and fields.
		if (!mIsNew) {
			if (mPlace != null) {
				getActivity().setTitle(mPlace.getName());
				if (mIsEdit)
					fillViewsForEdit();
			}
		} else {
			// A new place starts with a radius of 100.
			editRadius.setText(String.valueOf(100));
		}
		if (mIsNew)
			setPoint();
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Abandoned loaders stop reporting new results, so nothing is delivered to this destroyed
		// fragment.
		Loader<JPlace> loader = getActivity().getSupportLoaderManager().<JPlace> getLoader(PLACE_DATA_LOADER_ID);
		if (loader != null)
			loader.abandon();
		loader = getActivity().getSupportLoaderManager().<JPlace> getLoader(PLACE_EVENTS_LOADER_ID);
		if (loader != null)
			loader.abandon();
	}

	/**
	 * Sends a list holding the place only once it has an address. Otherwise the list is empty.
	 */
	private void setPoint() {
		LinkedList<JPlace> list = new LinkedList<JPlace>();
		if (mPlace.getAddress() != null)
			list.add(mPlace);
		mPointListener.setMarkersData(list);
	}

	private void fillViewsForEdit() {
		editName.setText(mPlace.getName());
		editRadius.setText(String.valueOf(mPlace.getRadius()));
	}

	/**
	 * These exist only in the edit layout; fillViewsForEdit and the watchers rely on them.
	 */
	EditText editName, editRadius;

	public View initializeViewForBrowse(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.fragment_place, container, false);

		// Each of the four buttons opens the picker built in initializePickers, and only while the
		// network is reported online.
		mDateFromBtn = (Button) rootView.findViewById(R.id.date_control_from);
		mDateFromBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogIfNetworkAvailable(mDatePickerFragmentFrom, "DatePickerFragmentFrom");
			}
		});
		mTimeFromBtn = (Button) rootView.findViewById(R.id.time_control_from);
		mTimeFromBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogIfNetworkAvailable(mTimePickerFragmentFrom, "TimePickerFragmentFrom");
			}
		});
		mDateToBtn = (Button) rootView.findViewById(R.id.date_control_to);
		mDateToBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogIfNetworkAvailable(mDatePickerFragmentTo, "DatePickerFragmentTo");
			}
		});
		mTimeToBtn = (Button) rootView.findViewById(R.id.time_control_to);
		mTimeToBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogIfNetworkAvailable(mTimePickerFragmentTo, "TimePickerFragmentTo");
			}
		});
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_in_places);
		mEventsItemsViewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.events_items_view_switcher);
		mEventsLinearLayout = (LinearLayout) rootView.findViewById(R.id.events_linear_layout);
		// Applies the progress state requested earlier, then labels the buttons. Events already
		// held by the retained instance are rendered again.
		showProgressBar(needToShowProgress);
		updateButtonsFromText();
		updateButtonsToText();
		fillEventsData();
		return rootView;
	}

	private View initializeViewForUpdate(LayoutInflater inflater, ViewGroup container) {
		View rootLayout = inflater.inflate(R.layout.place_fragment_edit, container, false);

		editName = (EditText) rootLayout.findViewById(R.id.place_name_edit);
		// Every change to the name goes straight into mPlace.
		editName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mPlace != null)
					mPlace.setName(s.toString());
			}
		});
		editRadius = (EditText) rootLayout.findViewById(R.id.place_radius_edit);
		editRadius.addTextChangedListener(new TextWatcher() {
			// The text before the change lets unchanged text be skipped. For example, "100"
			// becoming "1000" sets radius 1000 and redraws, while emptying the field keeps the
			// last radius.
			String textBefore;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				textBefore = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().equals(textBefore))
					if (mPlace != null && !String.valueOf(s).isEmpty()) {
						try {
							mPlace.setRadius(Integer.valueOf(String.valueOf(s)));
							mPlacePointManager.redrawCircle(mPlace);
						} catch (NumberFormatException e) {
							// Such text also leaves the last radius in place.
						}
					}
			}
		});
		return rootLayout;
	}

	/**
	 * Otherwise shows a short no-connection toast and opens nothing.
	 */
	private void showDialogIfNetworkAvailable(DialogFragment fragment, String tag) {
		if (MyApp.getInstance().isNetworkStateOnline())
			fragment.show(getFragmentManager(), tag);
		else
			Toast.makeText(getActivity(), getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Without views, only the flag is stored. With views, the progress bar and the events area
	 * swap visibility.
	 */
	public void showProgressBar(boolean show) {
		if (mProgressBar != null && mEventsItemsViewSwitcher != null) {
			if (show) {
				mProgressBar.setVisibility(View.VISIBLE);
				mEventsItemsViewSwitcher.setVisibility(View.GONE);
				needToShowProgress = true;
			} else {
				mProgressBar.setVisibility(View.GONE);
				mEventsItemsViewSwitcher.setVisibility(View.VISIBLE);
				needToShowProgress = false;
			}
		} else {
			needToShowProgress = show;
		}
	}

	/**
	 * The ViewSwitcher has child 0 for the list and child 1 for the empty state, and showNext
	 * toggles between them. Every row is rebuilt through the adapter on each call.
	 */
	private void fillEventsData() {
		if (!placeEvents.isEmpty()) {
			if (mEventsItemsViewSwitcher.getDisplayedChild() != 0)
				mEventsItemsViewSwitcher.showNext();
			mEventsLinearLayout.removeAllViews();
			eventsLayoutAdapter.clear();
			eventsLayoutAdapter.addAll(placeEvents);
			for (int i = 0; i < placeEvents.size(); i++)
				mEventsLinearLayout.addView(eventsLayoutAdapter.getView(i, null, mEventsLinearLayout));
		} else {
			mEventsLinearLayout.removeAllViews();
			if (mEventsItemsViewSwitcher.getDisplayedChild() != 1)
				mEventsItemsViewSwitcher.showNext();
		}
	}

	/**
	 * Each listener builds a candidate instant from the picked part plus the other part of the
	 * same calendar. A From later than To, or a To earlier than From, is rejected with a toast,
	 * and equal instants pass. An accepted pick updates the calendar and the dialog's preset,
	 * relabels the buttons and restarts the events load. Example: From at 00:00 and To at 14:30
	 * today; picking a From time of 15:00 is rejected.
	 */
	private void initializePickers() {
		mDatePickerFragmentFrom = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				int currentHour = mCalendarFrom.get(Calendar.HOUR_OF_DAY);
				int currentMinute = mCalendarFrom.get(Calendar.MINUTE);
				Calendar calendar = Calendar.getInstance();
				// clear zeroes the seconds and milliseconds, so the candidate is compared at
				// minute precision while the stored calendars keep their seconds.
				calendar.clear();
				calendar.set(year, monthOfYear, dayOfMonth, currentHour, currentMinute);
				if (calendar.getTimeInMillis() > mCalendarTo.getTimeInMillis())
					Toast.makeText(getActivity(), getActivity().getString(R.string.incorrect_time_before), Toast.LENGTH_SHORT).show();
				else {
					mCalendarFrom.set(year, monthOfYear, dayOfMonth);
					mDatePickerFragmentFrom.updateDate(year, monthOfYear, dayOfMonth);
					updateButtonsFromText();
					updateEvents();
				}
			}
		}, mCalendarFrom.get(Calendar.YEAR), mCalendarFrom.get(Calendar.MONTH), mCalendarFrom.get(Calendar.DAY_OF_MONTH));
		mTimePickerFragmentFrom = new TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int currentYear = mCalendarFrom.get(Calendar.YEAR);
				int currentMonth = mCalendarFrom.get(Calendar.MONTH);
				int currentDay = mCalendarFrom.get(Calendar.DAY_OF_MONTH);
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(currentYear, currentMonth, currentDay, hourOfDay, minute);
				if (calendar.getTimeInMillis() > mCalendarTo.getTimeInMillis())
					Toast.makeText(getActivity(), getActivity().getString(R.string.incorrect_time_before), Toast.LENGTH_SHORT).show();
				else {
					mCalendarFrom.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mCalendarFrom.set(Calendar.MINUTE, minute);
					mTimePickerFragmentFrom.updateTime(hourOfDay, minute);
					updateButtonsFromText();
					updateEvents();
				}
			}
		}, mCalendarFrom.get(Calendar.HOUR_OF_DAY), mCalendarFrom.get(Calendar.MINUTE));
		mDatePickerFragmentTo = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				int currentHour = mCalendarTo.get(Calendar.HOUR_OF_DAY);
				int currentMinute = mCalendarTo.get(Calendar.MINUTE);
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(year, monthOfYear, dayOfMonth, currentHour, currentMinute);
				if (calendar.getTimeInMillis() < mCalendarFrom.getTimeInMillis())
					Toast.makeText(getActivity(), getActivity().getString(R.string.incorrect_time_before), Toast.LENGTH_SHORT).show();
				else {
					mCalendarTo.set(year, monthOfYear, dayOfMonth);
					mDatePickerFragmentTo.updateDate(year, monthOfYear, dayOfMonth);
					updateButtonsToText();
					updateEvents();
				}
			}
		}, mCalendarTo.get(Calendar.YEAR), mCalendarTo.get(Calendar.MONTH), mCalendarTo.get(Calendar.DAY_OF_MONTH));
		mTimePickerFragmentTo = new TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int currentYear = mCalendarTo.get(Calendar.YEAR);
				int currentMonth = mCalendarTo.get(Calendar.MONTH);
				int currentDay = mCalendarTo.get(Calendar.DAY_OF_MONTH);
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(currentYear, currentMonth, currentDay, hourOfDay, minute);
				if (calendar.getTimeInMillis() < mCalendarFrom.getTimeInMillis())
					Toast.makeText(getActivity(), getActivity().getString(R.string.incorrect_time_before), Toast.LENGTH_SHORT).show();
				else {
					mCalendarTo.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mCalendarTo.set(Calendar.MINUTE, minute);
					mTimePickerFragmentTo.updateTime(hourOfDay, minute);
					updateButtonsToText();
					updateEvents();
				}
			}
		}, mCalendarTo.get(Calendar.HOUR_OF_DAY), mCalendarTo.get(Calendar.MINUTE));
	}

	private void updateButtonsFromText() {
		mDateFromBtn.setText(simpleDateFormat.format(mCalendarFrom.getTime()));
		mTimeFromBtn.setText(hourMinuteDateFormat.format(mCalendarFrom.getTime()));
	}

	private void updateButtonsToText() {
		mDateToBtn.setText(simpleDateFormat.format(mCalendarTo.getTime()));
		mTimeToBtn.setText(hourMinuteDateFormat.format(mCalendarTo.getTime()));
	}

	/**
	 * The events loader reads both calendars in onCreateLoader, so a restart picks up the new
	 * bounds.
	 */
	private void updateEvents() {
		getActivity().getSupportLoaderManager().restartLoader(PLACE_EVENTS_LOADER_ID, null, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = null;
		switch (id) {
			case PLACE_DATA_LOADER_ID: {
				loader = new PlaceDataloader(getActivity(), mPlaceId, mIsBrowse);
				break;
			}
			case PLACE_EVENTS_LOADER_ID: {
				loader = new PlaceEventsDataLoader(this, getActivity(), mPlaceId, mCalendarFrom.getTimeInMillis(), mCalendarTo.getTimeInMillis());
				break;
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The progress bar is hidden on every finish, including a null result.
		showProgressBar(false);
		if (data != null) {
			switch (loader.getId()) {
				case PLACE_DATA_LOADER_ID: {
					mPlace = (JPlace) data;
					List<JPlace> list = new ArrayList<JPlace>();
					if (getPlace() != null)
						list.add(getPlace());
					// In browse mode, loading the place starts the events load and gives the
					// adapter the place name.
					if (mIsBrowse) {
						updateEvents();
						eventsLayoutAdapter.setPlaceName(mPlace.getName());
						eventsLayoutAdapter.notifyDataSetChanged();
					} else {
						// The baseline is copied only once, so refreshData does not overwrite the
						// user's starting point.
						if (mPlaceLocalCopy == null)
							mPlaceLocalCopy = new JPlace(mPlace);
						fillViewsForEdit();
					}
					mPointListener.setMarkersData(list);
					getActivity().setTitle(mPlace.getName());
					break;
				}
				case PLACE_EVENTS_LOADER_ID: {
					// This is an unchecked cast of the loader's result.
					placeEvents = (List<JPlaceEvent>) data;
					fillEventsData();
					break;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Only the place and the adapter are cleared; the edit fields keep their text.
		mPlace = null;
		if (mIsBrowse)
			eventsLayoutAdapter.clear();
	}

	public JPlace getPlace() {
		return mPlace;
	}

	/**
	 * In browse mode, this reload also restarts the events load once it finishes.
	 */
	public void refreshData() {
		getActivity().getSupportLoaderManager().restartLoader(PLACE_DATA_LOADER_ID, null, this);
	}

	/**
	 * In new and browse modes this always returns true. In edit mode it compares geometry, address
	 * and name with equals and the radius by value against the baseline.
	 */
	public boolean existChangedFields() {
		if (!mIsEdit || !mPlaceLocalCopy.getGeom().equals(mPlace.getGeom()) || mPlaceLocalCopy.getRadius() != mPlace.getRadius()
				|| !mPlaceLocalCopy.getAddress().equals(mPlace.getAddress()) || !mPlaceLocalCopy.getName().equals(mPlace.getName()))
			return true;
		return false;
	}

	/**
	 * A new place needs non-null geometry, address and name. An existing place only needs a
	 * non-empty name.
	 */
	public boolean allFieldsFilled() {
		if (mIsNew)
			return mPlace.getGeom() != null && mPlace.getAddress() != null && mPlace.getName() != null;
		else
			return !mPlace.getName().isEmpty();
	}
}
