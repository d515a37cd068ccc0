/*
 * A headless fragment that survives activity recreation and holds one Observable and its
 * Subscription, so a request still in flight can be found again by the new activity.
 * initializeObservablesStorageFragment looks the fragment up by a fixed tag and creates and adds
 * one only when none is attached. The getters and setters share those two fields, and clearAll
 * drops both references once the result has been handled.
 */
package ru.gs.geotasks.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import rx.Observable;
import rx.Subscription;

public class ObservablesStorageFragment extends Fragment {

    private static final String TAG_FOR_OBSERVABLES_STORAGE_FRAGMENT = "OBSERVABLES_STORAGE_FRAGMENT";
    Observable mObservable;
    Subscription mSubscription;

    public static ObservablesStorageFragment newInstance() {
        ObservablesStorageFragment fragment = new ObservablesStorageFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the same object, and so both fields, when the host activity
        // is destroyed and recreated.
        setRetainInstance(true);
    }

    public Observable getObservable() {
        return mObservable;
    }

    public void setObservable(Observable mObservable) {
        this.mObservable = mObservable;
    }

    public Subscription getSubscription() {
        return mSubscription;
    }

    public void setSubscription(Subscription mSubscription) {
        this.mSubscription = mSubscription;
    }

    public void clearAll(){
        mObservable = null;
        mSubscription = null;
    }

    public static ObservablesStorageFragment initializeObservablesStorageFragment(FragmentManager fragmentManager){
        ObservablesStorageFragment observablesStorageFragment = (ObservablesStorageFragment) fragmentManager.findFragmentByTag(TAG_FOR_OBSERVABLES_STORAGE_FRAGMENT);
        if(observablesStorageFragment == null){
            observablesStorageFragment = (ObservablesStorageFragment) newInstance();
            fragmentManager.beginTransaction().add(observablesStorageFragment, TAG_FOR_OBSERVABLES_STORAGE_FRAGMENT).commit();
            // The commit is asynchronous, so running pending transactions here attaches the
            // fragment at once; a second call then finds it by tag instead of adding a duplicate.
            fragmentManager.executePendingTransactions();
        }
        return observablesStorageFragment;
    }
}
