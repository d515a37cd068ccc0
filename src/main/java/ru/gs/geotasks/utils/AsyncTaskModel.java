/*
 * Runs one AsyncTask at a time behind a start/stop API and lets observers follow it. Subclasses
 * supply the background work and the result handling. startAsync refuses to start while mIsWorking
 * is set; the flag is cleared on completion or stop. Registered observers get onAsyncStarted from
 * startAsync, and also right away if they register while a task is running.
 */
package ru.gs.geotasks.utils;

import android.database.Observable;
import android.os.AsyncTask;

public abstract class AsyncTaskModel<T> {
    private boolean mIsWorking;
    protected MyAsyncTask mMyAsyncTask;
    protected final MyAsyncTaskObservable mObservable;

    {
        mObservable = new MyAsyncTaskObservable();
    }

    abstract public T doInBackgroundActions();
    abstract public void onPostExecuteActions(T result);

    public boolean isWorking() {
        return mIsWorking;
    }

    public class MyAsyncTaskObservable extends Observable<Observer> {
        protected MyAsyncTaskObservable() {
            super();
        }

        public void notifyStarted() {
            // mObservers is the protected list maintained by android.database.Observable.
            for(Observer observer : mObservers)
                observer.onAsyncStarted(AsyncTaskModel.this);
        }

        public void notifySucceeded() {
            for(Observer observer : mObservers)
                observer.onAsyncSucceeded(AsyncTaskModel.this);
        }

        public void notifyFailed() {
            for(Observer observer : mObservers)
                observer.onAsyncFailed(AsyncTaskModel.this);
        }

    }

    public interface Observer {
        void onAsyncStarted(AsyncTaskModel model);
        void onAsyncSucceeded(AsyncTaskModel model);
        void onAsyncFailed(AsyncTaskModel model);
    }

    protected class MyAsyncTask extends AsyncTask<Void, Void, T> {
        @Override
        protected T doInBackground(Void... params) {
            return doInBackgroundActions();
        }

        @Override
        protected void onPostExecute(T result) {
            // Cleared before onPostExecuteActions so that this code can call startAsync again.
            mIsWorking = false;
            onPostExecuteActions(result);
        }
    }

    public boolean startAsync() {
        if(!mIsWorking) {
            mObservable.notifyStarted();
            mIsWorking = true;
            mMyAsyncTask = new MyAsyncTask();
            mMyAsyncTask.execute();
            return true;
        } else {
            return false;
        }
    }

    public void stopAsync() {
        if(mIsWorking) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
            // onPostExecuteActions does not run after a stop.
            mMyAsyncTask.cancel(true);
            mIsWorking = false;
        }
    }

    public void registerObserver(Observer observer) {
        mObservable.registerObserver(observer);
        if(mIsWorking) {
            // Replays the start event so an observer that joins mid-run still learns a task is in
            // progress.
            observer.onAsyncStarted(this);
        }
    }

    public void unregisterObserver(Observer observer) {
        mObservable.unregisterObserver(observer);
    }
}
