/*
 * Base for the tour fragments: it retains the instance across recreation and gives back the host
 * activity as a TourActivityInterActor. It throws IllegalStateException when the host does not
 * implement that interface.
 */
package ru.gs.geotasks.login.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.gs.geotasks.login.TourActivityInterActor;

public class FragmentWithTourActivityInterAction extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public TourActivityInterActor getInterActor(){
        Activity parentActivity = (Activity) getActivity();
        // instanceof is also false when getActivity() returns null, so calling this while detached
        // throws as well.
        if(!(parentActivity instanceof TourActivityInterActor)){
            throw new IllegalStateException("Your activity must implement TourActivityInterActor interface");
        }else{
            return (TourActivityInterActor) parentActivity;
        }
    }
}
