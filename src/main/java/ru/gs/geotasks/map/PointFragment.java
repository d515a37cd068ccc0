package ru.gs.geotasks.map;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

public class PointFragment<T> extends Fragment {
    protected OnPointFragmentInteraction<T> mPointListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as OnPointFragmentInteraction so we can send events to it
            mPointListener = (OnPointFragmentInteraction<T>) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnPointFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This is cleared so the fragment keeps no reference to a detached activity.
        mPointListener = null;
    }

    public interface OnPointFragmentInteraction<T> {
        void changeMarkerPosition(T markerOptions);

        void setMarkersData(List<T> mapMarkers);
    }
}
