/*
 * Background loader that assembles an EditableIssue and returns the errors met on the way.
 * loadInBackground loads general data, posts INIT_DATA to the fields manager and fires the
 * main-data callback, then loads files and posts MEDIA_LOADED. Both posts go through a Handler, so
 * they run on that handler's thread. A fully downloaded issue is kept, and onStartLoading
 * redelivers the stored errors instead of loading again. Subclasses can change how the issue is
 * created and add steps after its general data is in.
 */
package ru.gs.geotasks.issue.browse;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.IssueFilesLoadingManager;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.fields.IssueFieldsManagerBase;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCustomField;

public class IssueBaseDownloader<T extends IssueFieldsManagerBase> extends AsyncTaskLoader<List<Exception>> {

    protected MainDataLoadedCallback mMainDataLoadedCallback;
    protected long issueId;
    protected EditableIssue issue;
    List<Exception> mErrors;
    protected T issueFieldsManager;
    /**
     * Created along with the loader, so it posts to the Looper of the constructing thread.
     */
    protected Handler handler = new Handler();
    protected boolean useOnlineSource;
    private boolean mIsBetweenInitDataAndMediaLoaded;
    private boolean mLoadFinished = false;

    public IssueBaseDownloader(Context context, MainDataLoadedCallback mainDataLoadedCallback, long issueId, T issueFieldsManager, boolean useOnlineSource) {
        super(context);
        mMainDataLoadedCallback = mainDataLoadedCallback;
        this.issueId = issueId;
        this.issueFieldsManager = issueFieldsManager;
        this.useOnlineSource = useOnlineSource;
    }

    @Override
    protected void onStartLoading() {
        // isCompletelyDownloaded is only set when a run reaches its end, so after a failed or
        // early-ended run the next start loads again.
        if (issue != null && issue.isCompletelyDownloaded) {
            deliverResult(mErrors);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
    }

    /**
     * A cancelled load discards unsaved changed data if loadInBackground has already set issue.
     */
    @Override
    public void onCanceled(List<Exception> data) {
        super.onCanceled(data);
        if (issue != null) {
            issue.deleteChangedData();
        }
    }

    @Override
    public List<Exception> loadInBackground() {
        mLoadFinished = false;
        mErrors = new ArrayList<>();
        try {
            issue = initializeIssue();
            // The manager receives the issue before its data is loaded, so later notifications
            // refer to this same object.
            issueFieldsManager.setIssue(issue);
            issue.loadGeneralData(useOnlineSource);
            // The hook runs before the missing-issue check below.
            actionsAfterIssueInitializing();
            // A missing original ends the run early, before any files, without setting
            // isCompletelyDownloaded.
            if (issue.getOriginal() != null && issue.getOriginal().getIssue() == null) {
                mErrors.add(new Exception(MyApp.getInstance().getString(R.string.issue_not_in_db)));
                mLoadFinished = true;
                return mErrors;
            }
            if (useOnlineSource) {
                MyApp.updateCustomFields();
            }
            issue.issueReasonablyForWork = true;
            publishProgress(UpdateClause.INIT_DATA);
            // Stays true from here until media loading finishes, and
            // isBetweenInitDataAndMediaLoaded exposes this to callers.
            mIsBetweenInitDataAndMediaLoaded = true;
            // Abandonment is checked here when posting, while publishProgress checks it when the
            // runnable runs.
            if (mMainDataLoadedCallback != null && !isAbandoned()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMainDataLoadedCallback.onMainDataLoaded();
                    }
                });
            }
            // File errors are merged rather than thrown, so they do not trigger the changed-data
            // cleanup in the catch below.
            mErrors.addAll(IssueFilesLoadingManager.loadAllFiles(issue, useOnlineSource));
            publishProgress(UpdateClause.MEDIA_LOADED);
            mIsBetweenInitDataAndMediaLoaded = false;
            issue.isCompletelyDownloaded = true;
        } catch (Exception e) {
            if (issue != null) {
                issue.deleteChangedData();
            }
            mErrors.add(e);
        }
        mLoadFinished = true;
        return mErrors;
    }

    protected EditableIssue initializeIssue() {
        return new EditableIssue(false, issueId);
    }

    /**
     * For each custom field in the issue, looks for a database row with the same id. The first id
     * not found triggers one full refresh through MyApp.updateCustomFields and ends the check;
     * with ids 3 and 8 and only 3 stored, one refresh happens at 8.
     */
    private void actualizeCustomFieldsTable() throws JSONException {
        Map<String, JCustomFieldData> customFieldsFromIssue = issue.getCustomFields();
        if (customFieldsFromIssue != null) {
            List<JCustomField> customFieldsFromDb = JCustomField.listAll(JCustomField.class);
            for (Map.Entry<String, JCustomFieldData> mapEntry : customFieldsFromIssue.entrySet()) {
                boolean fieldExistInDb = false;
                for (JCustomField customField : customFieldsFromDb) {
                    if (customField.getId() == mapEntry.getValue().getFieldId()) {
                        fieldExistInDb = true;
                        break;
                    }
                }
                if (!fieldExistInDb) {
                    MyApp.updateCustomFields();
                    return;
                }
            }
        }
    }

    private void publishProgress(final UpdateClause updateClause) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at run time, so a loader abandoned while the post was queued notifies
                // nobody.
                if (!isAbandoned()) {
                    Log.e("me_me", "isLoadInBackgroundCanceled() = false");
                    issueFieldsManager.notifyHasUpdate(updateClause);
                }
            }
        });
    }

    /**
     * Empty hook for subclasses, called on the background thread after loadGeneralData.
     */
    public void actionsAfterIssueInitializing() {
    }

    public void setIssueFieldsManager(T issueFieldsManager) {
        this.issueFieldsManager = issueFieldsManager;
    }

    public void setMainDataLoadedCallback(MainDataLoadedCallback mainDataLoadedCallback) {
        this.mMainDataLoadedCallback = mainDataLoadedCallback;
    }

    public boolean isBetweenInitDataAndMediaLoaded() {
        return mIsBetweenInitDataAndMediaLoaded;
    }

    public boolean isLoadFinished() {
        return mLoadFinished;
    }

    public interface MainDataLoadedCallback {
        void onMainDataLoaded();
    }
}
