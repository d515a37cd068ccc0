package ru.gs.geotasks.places;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Loads the arrivals at and departures from a place between two instants, from the server. The
 * fragment's progress bar is shown while it loads.
 */
public class PlaceEventsDataLoader extends AsyncTaskLoader<List<JPlaceEvent>> {

    private PlaceFragment mPlaceFragment;
    private Activity mActivity;
    private long mPlaceId;
    private long mFromMillis;
    private long mToMillis;
    private List<JPlaceEvent> mEvents;

    public PlaceEventsDataLoader(PlaceFragment placeFragment, Activity activity, long placeId, long fromMillis, long toMillis) {
        super(activity);
        mPlaceFragment = placeFragment;
        mActivity = activity;
        mPlaceId = placeId;
        mFromMillis = fromMillis;
        mToMillis = toMillis;
    }

    @Override
    protected void onStartLoading() {
        if (mEvents != null) {
            deliverResult(mEvents);
        } else {
            if (mPlaceFragment != null)
                mPlaceFragment.showProgressBar(true);
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        mEvents = null;
        mPlaceFragment = null;
        mActivity = null;
    }

    @Override
    public List<JPlaceEvent> loadInBackground() {
        List<JPlaceEvent> events = null;
        try {
            events = Rest.issues.getPlaceEvents(MyApp.getCurrentCircleId(), mPlaceId, mFromMillis, mToMillis);
        } catch (final Exception e) {
            // A failed load gives null, and the fragment keeps what it showed before.
            final Activity activity = mActivity;
            if (activity != null)
                new Handler(Looper.getMainLooper()).post(() -> Exc.showErrorDialog(activity, e));
        }
        mEvents = events;
        return events;
    }
}
