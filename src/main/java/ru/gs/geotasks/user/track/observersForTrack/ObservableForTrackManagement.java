/*
 * Passes one chosen point index to every track observer. While the notification runs it remembers
 * which observer chose the point, so that observer can skip moving itself.
 */
package ru.gs.geotasks.user.track.observersForTrack;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the range bar, the list and the map of a track on the same point. The value is the index of
 * the chosen control point; the view that chose it is not told again.
 */
public class ObservableForTrackManagement extends Observable {

    private int mCurrentProgress;
    private Observer mSource;

    /**
     * The point chosen on one of the views; the other views move to it.
     */
    public void setValue(int index, Observer source) {
        // Set before notifying so observers can ask isSource during update, and cleared afterwards
        // so later notifications have no source.
        mSource = source;
        notifyObservers(index);
        mSource = null;
    }

    /**
     * Every view moves to the given point, except the one that chose it.
     */
    @Override
    public void notifyObservers(Object index) {
        // Stored before notifying, so an observer that reads getCurrentProgress sees the new
        // index; the argument must be an Integer.
        mCurrentProgress = (Integer) index;
        // java.util.Observable notifies only when the changed flag is set and clears the flag
        // afterwards, so it is set on every call, even for the same index.
        setChanged();
        super.notifyObservers(index);
    }

    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    boolean isSource(Observer observer) {
        return mSource == observer;
    }
}
