package ru.gs.geotasks.places;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Loads one place of the current circle. It comes from the server, and is saved locally, when
 * online; offline, a place to browse is read from local storage, while a place to edit needs the
 * server. The result is cached across restarts of the loader.
 */
public class PlaceDataloader extends AsyncTaskLoader<JPlace> {

    private long mPlaceId;
    private boolean mIsBrowse;
    private Activity mActivity;
    private JPlace mPlace;

    public PlaceDataloader(Activity activity, long placeId, boolean isBrowse) {
        super(activity);
        mActivity = activity;
        mPlaceId = placeId;
        mIsBrowse = isBrowse;
    }

    @Override
    protected void onStartLoading() {
        if (mPlace != null)
            deliverResult(mPlace);
        else
            forceLoad();
    }

    @Override
    protected void onReset() {
        mPlace = null;
        mActivity = null;
    }

    @Override
    public JPlace loadInBackground() {
        JPlace place = null;
        if (MyApp.getInstance().isNetworkStateOnline() || !mIsBrowse) {
            try {
                place = Rest.issues.getPlace(MyApp.getCurrentCircleId(), mPlaceId);
                place.save();
            } catch (final Exception e) {
                // Dialogs can only be shown on the main thread; a failed load gives null.
                final Activity activity = mActivity;
                if (activity != null)
                    new Handler(Looper.getMainLooper()).post(() -> Exc.showErrorDialog(activity, e));
                place = null;
            }
        } else {
            place = JPlace.getPlaceById(mPlaceId);
        }
        mPlace = place;
        return place;
    }
}
