/*
 * Links the shared point index to the map through the fragment's track map manager, which is
 * fetched again on every update rather than kept.
 */
package ru.gs.geotasks.user.track.observersForTrack;

import java.util.Observable;
import java.util.Observer;

import ru.gs.geotasks.user.track.MapListFragmentForTrack;

/**
 * Moves the track's current-point marker on the map to the chosen point.
 */
public class ObserverForMap implements Observer {

    private ObservableForTrackManagement mObservable;
    private MapListFragmentForTrack mMapListFragmentForTrack;

    public ObserverForMap(ObservableForTrackManagement observable, MapListFragmentForTrack mapListFragmentForTrack) {
        mObservable = observable;
        mMapListFragmentForTrack = mapListFragmentForTrack;
    }

    @Override
    public void update(Observable observable, Object index) {
        // Skipped when the map is the source of the choice.
        if (!mObservable.isSource(this))
            mMapListFragmentForTrack.getUserTrackMapManager().showChosenPointOnMap((Integer) index);
    }
}
