/*
 * Turns an activity result into a JFileInfo off the main thread by handing the request code,
 * result code and intent to MediaManager. setMediaManager and setAllDataForProcessing must be
 * called before running. Observers learn of success or failure, and getFileInfo returns the result
 * afterwards.
 */
package ru.gs.geotasks.issue.commentMediaAddition;

import android.content.Intent;

import ru.gs.geotasks.issue.fieldblocks.media.MediaManager;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.utils.AsyncTaskModel;

public class FileProcessingModel extends AsyncTaskModel<JFileInfo> {
    private JFileInfo mFileInfo;
    private MediaManager mMediaManager;
    private int mRequestCode;
    private int mResultCode;
    private Intent mData;

    @Override
    public JFileInfo doInBackgroundActions() {
        mFileInfo = mMediaManager.onActivityResult(mRequestCode, mResultCode, mData);
        return mFileInfo;
    }

    @Override
    public void onPostExecuteActions(JFileInfo JFileInfo) {
        // A null result, or one that carries errors, counts as failure.
        if(JFileInfo == null || JFileInfo.getErrors() != null) {
            mObservable.notifyFailed();
        } else {
            mObservable.notifySucceeded();
        }
    }

    public void setMediaManager(MediaManager mediaManager) {
        mMediaManager = mediaManager;
    }

    public void setAllDataForProcessing(int requestCode, int resultCode, Intent data) {
        mResultCode = resultCode;
        mRequestCode = requestCode;
        mData = data;
    }

    public JFileInfo getFileInfo() {
        return mFileInfo;
    }
}
