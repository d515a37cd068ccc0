/*
 * Keeps the range bar's pins in step with the shared point index.
 */
package ru.gs.geotasks.user.track.observersForTrack;

import com.appyvet.rangebar.RangeBar;

import java.util.Observable;
import java.util.Observer;

/**
 * Moves the range bar's pin to the chosen point.
 */
public class ObserverForRangeBar implements Observer {

    private ObservableForTrackManagement mObservable;
    private RangeBar mRangeBar;

    public ObserverForRangeBar(ObservableForTrackManagement observable, RangeBar rangeBar) {
        mObservable = observable;
        mRangeBar = rangeBar;
    }

    @Override
    public void update(Observable observable, Object index) {
        // The bar is enabled only while it has a pin for each control point.
        if (!mObservable.isSource(this) && mRangeBar.isEnabled())
            mRangeBar.setRangePinsByIndices(0, (Integer) index);
    }
}
