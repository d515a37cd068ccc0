/*
 * Reflects the shared point index in the list of control points through both the adapter's
 * selection and the list's checked item.
 */
package ru.gs.geotasks.user.track.observersForTrack;

import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

import ru.gs.geotasks.user.track.BaseAdapterForPointsList;

/**
 * Highlights the chosen point in the list of control points and scrolls to it.
 */
public class ObserverForList implements Observer {

    private ObservableForTrackManagement mObservable;
    private ListView mListView;

    public ObserverForList(ObservableForTrackManagement observable, ListView listView) {
        mObservable = observable;
        mListView = listView;
    }

    @Override
    public void update(Observable observable, Object index) {
        int position = (Integer) index;
        // The selection and the checked state are set even when the list itself made the choice,
        // so the highlight always matches.
        if (mListView.getAdapter() instanceof BaseAdapterForPointsList)
            ((BaseAdapterForPointsList) mListView.getAdapter()).setSelectedPosition(position);
        mListView.setItemChecked(position, true);
        // Scrolls only for choices made in another view, so the list the user is touching does not
        // move under the touch.
        if (!mObservable.isSource(this))
            mListView.smoothScrollToPosition(position);
    }
}
