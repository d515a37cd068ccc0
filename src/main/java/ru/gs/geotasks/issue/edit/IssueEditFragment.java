/*
 * Runs the screen for creating or editing one issue and keeps its data across configuration
 * changes. onCreate reads the arguments, chooses create or edit mode, builds a CapabilitiesManager
 * and an IssueFieldsManagerEdit, and starts loader 0 unless the issue is already completely
 * downloaded. That loader is an IssueEditDownloader, which is handed both managers; onLoadFinished
 * either reports errors and closes the screen or places the map point. Each new view is bound to
 * the retained field manager in onCreateView. Changes are saved in onStop, the issue is unlocked
 * and an empty draft dropped in onDestroy, and a local broadcast from the sender service closes
 * the screen or shows its error.
 */
package ru.gs.geotasks.issue.edit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannedString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.RowMission;
import ru.gs.geotasks.issue.capabilities.CapabilitiesManager;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.utils.GPlayServicesUtil;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Loader results are lists of exceptions; an empty list means the download produced no errors.
 */
public class IssueEditFragment extends PointFragment implements LoaderManager.LoaderCallbacks<List<Exception>> {
    /**
     * Argument key; true selects CREATE_MODE in onCreate, otherwise the screen is in EDIT_MODE.
     */
    public static final String KEY_NEW = "is_new";
    /**
     * Argument key; a stored value of zero makes onCreateLoader use the downloader constructor
     * that takes no user id.
     */
    public static final String ASSIGNED_USER_ID = "assigned_user_id";
    /**
     * Created in onCreate and used by onLoadFinished to post closeProgressDialog instead of
     * calling it directly.
     */
    Handler handler;
    IssueEditActivity issueEditActivity;
    CapabilitiesManager capabilitiesManager;

    IssueFieldsManagerEdit issueFieldsManagerEdit;
    /**
     * Read from the "issue_id" argument in onCreate; onStop rewrites that argument with the id of
     * the changed issue.
     */
    private Long issueId;
    private long assignedUserId;
    LinearLayout rootLayout;
    private static final int CREATE_MODE = 1;
    private static final int EDIT_MODE = 2;
    private int windowMode;

    /**
     * Stores the id under the literal "issue_id" key, which onCreate and onStop both use.
     */
    public static IssueEditFragment newInstance(long ticketId, long assignedUserId, boolean isNew) {
        IssueEditFragment fragment = new IssueEditFragment();
        Bundle args = new Bundle();
        args.putLong("issue_id", ticketId);
        args.putLong(ASSIGNED_USER_ID, assignedUserId);
        args.putBoolean(KEY_NEW, isNew);
        fragment.setArguments(args);
        return fragment;
    }

    public IssueEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an IssueEditActivity or this cast throws; onAttach runs before
        // onCreate, so initializeManagers can pass this activity to the field manager.
        issueEditActivity = (IssueEditActivity) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field manager passes each result on to every one of its fields.
        issueFieldsManagerEdit.onActivityResult(requestCode, resultCode, data);
    }

    private IssueSenderInfoReceiver mIssueSenderInfoReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edit mode is the default; only a true KEY_NEW argument switches to create mode.
        windowMode = EDIT_MODE;
        if (getArguments().getBoolean(KEY_NEW)) {
            windowMode = CREATE_MODE;
        }
        mIssueSenderInfoReceiver = new IssueSenderInfoReceiver();
        issueId = getArguments().getLong("issue_id");
        assignedUserId = getArguments().getLong(ASSIGNED_USER_ID);
        // The retained fragment keeps its managers and loaded issue when the activity is
        // recreated, so onCreate runs once while onAttach and onCreateView run again.
        setRetainInstance(true);
        initializeDataProcessing();// создаёт менеджеры и запускает загрузку, если задача ещё не загружена полностью
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.issue_edit_layout, container, false);
        // A retained manager outlives its old view, so it is given the new container and activity
        // each time before INIT_VIEW is sent.
        issueFieldsManagerEdit.setViewContainer(rootLayout);
        issueFieldsManagerEdit.setParentActivity(issueEditActivity);
        issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.INIT_VIEW);
        // When the issue is already in memory, for example after recreation, the data, media,
        // point and comment clauses are replayed so the new view shows it.
        if (issueFieldsManagerEdit.getIssue() != null) {
            issueFieldsManagerEdit.setPointFragmentInteraction(mPointListener);
            issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.INIT_DATA);
            issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.MEDIA_LOADED);
            issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.MAP_POINT);
            issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.COMMENTS_LOADED);
            // Google Play services are checked without showing a message; without them the map
            // point is not set up.
            if (GPlayServicesUtil.checkIfGServicesAvailableWithoutMessage(getActivity()))
                setupPoint();
        }
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is only registered while resumed, so broadcasts sent while paused are
        // missed; the check below covers them by showing any recorded error once the sender
        // service has stopped and the issue is fully downloaded.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIssueSenderInfoReceiver,
                new IntentFilter("sender_service_one_issue_was_sent"));
        if(!MyApp.getInstance().isServiceRunning(IssuesSenderService.class) && (issueFieldsManagerEdit.getIssue()!=null && issueFieldsManagerEdit.getIssue().isCompletelyDownloaded)){
            closeProgressDialog();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIssueSenderInfoReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("data_saving", "onStop");
        // Saves only an issue that is loaded, usable and has an actual changed part; the changed
        // issue's id is written back to the arguments first.
        if (issueFieldsManagerEdit.getIssue() != null && issueFieldsManagerEdit.getIssue().issueReasonablyForWork && issueFieldsManagerEdit.getIssue().getChanged().isActual()) {
            getArguments().putLong("issue_id", issueFieldsManagerEdit.getIssue().getChanged().getIssueId());
            saveData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(IssuesSenderService.class.getName(), "onDestroy");
        Log.d("data_saving", "onDestroy");
        // Edit mode always releases the lock; when a usable changed issue exists, an unchanged
        // draft is deleted and unlockIssue runs again.
        if (windowMode == EDIT_MODE) {
            unlockIssue();
        }
        if (issueFieldsManagerEdit.getIssue() != null && issueFieldsManagerEdit.getIssue().issueReasonablyForWork && issueFieldsManagerEdit.getIssue().getChanged().isActual()) {
            deleteEmptyDraftFromDb();
            unlockIssue();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field manager and its fields survive the view because of the retained instance, so
        // they are told the view is gone.
        issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.VIEW_DESTROYED);
    }

    /**
     * Deletes only when changesExist is false; in create mode a downloaded issue always counts as
     * changed, so a new draft is never deleted here.
     */
    public void deleteEmptyDraftFromDb() {
        if (issueFieldsManagerEdit.getIssue() != null && issueFieldsManagerEdit.getIssue().isCompletelyDownloaded && !changesExist()) {
            Log.d("data_saving", "deleteData");
            issueFieldsManagerEdit.getIssue().deleteChangedData();
        }
    }

    /**
     * Clears the access flag for issueId; if no issue is loaded but the database still holds an
     * UPDATE row for that id, that row is deleted.
     */
    public void unlockIssue() {
        IssuesSenderService.changeIssueAccessState(issueId, false);
        Log.d("data_saving", "unlockIssue");
        JIssue tempIssue = JIssue.getIssueFromDb(issueId, RowMission.UPDATE.ordinal());
        if (getIssue() == null && tempIssue != null) {
            Log.d("data_saving", "tempIssue.delete()");
            tempIssue.delete();
        }
    }

    public void saveData() {
        Log.d("data_saving", "saveData");
        // An SQLiteException while saving is logged and dropped, so onStop does not fail.
        if (changesExist()) {
            try {
                issueFieldsManagerEdit.getIssue().saveToDb();
            } catch (SQLiteException e) {
                Log.e(this.toString(), e.getMessage());
            }
        }
    }

    public boolean changesExist() {
        // Example: create mode with a fully downloaded issue returns true without comparing
        // fields; edit mode returns true only when getChanges lists at least one field.
        return issueFieldsManagerEdit.getIssue() != null && issueFieldsManagerEdit.getIssue().isCompletelyDownloaded && (windowMode == CREATE_MODE || issueFieldsManagerEdit.changesExist());
    }

    /**
     * Returns false when the sender recorded an error for this issue. The error is shown once and
     * removed from the map, so the screen stays open for another try. Returns true when no issue
     * is loaded.
     */
    public boolean closeProgressDialog() {
        // True is also returned when the fragment has no activity or no error is recorded for the
        // issue; the broadcast receiver finishes the activity only on true.
        boolean canCloseActivity = true;
        if (getActivity() != null && getIssue() != null) {
            if (IssuesSenderService.catchedErrors.containsKey(getIssue().getIssueId())) {
                ProgressDialogFragment.closeProgressDialogSuccessfully(getActivity().getSupportFragmentManager());
                Exc.showErrorDialog(getActivity(), IssuesSenderService.catchedErrors.get(getIssue().getIssueId()));
                IssuesSenderService.catchedErrors.remove(getIssue().getIssueId());
                canCloseActivity = false;
            }
        }
        return canCloseActivity;
    }

    public EditableIssue getIssue() {
        return issueFieldsManagerEdit.getIssue();
    }

    public void setupPoint() {
        if (issueFieldsManagerEdit.getIssue() != null && issueFieldsManagerEdit.getIssue().issueReasonablyForWork) {
            // The list holds the issue only when it has a point, so an issue without one sends an
            // empty marker list.
            List<EditableIssue> issuesList = new LinkedList<>();
            if (issueFieldsManagerEdit.getIssue().getPoint() != null) {
                issuesList.add(issueFieldsManagerEdit.getIssue());
            }
            mPointListener.setMarkersData(issuesList);
            issueFieldsManagerEdit.notifyHasUpdate(UpdateClause.MAP_POINT);
        }
    }

    /**
     * Managers are rebuilt on every call; restartLoader discards any earlier loader with id 0
     * rather than reusing it.
     */
    public void initializeDataProcessing() {
        initializeManagers();
        if (issueFieldsManagerEdit.getIssue() == null || !issueFieldsManagerEdit.getIssue().isCompletelyDownloaded) {
            Log.d("me_me", "initializeDataProcessing");
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void initializeManagers() {
        // A new, empty capabilities manager that the field manager and the downloader share.
        capabilitiesManager = new CapabilitiesManager();
        issueFieldsManagerEdit = new IssueFieldsManagerEdit(issueEditActivity, issueId, capabilitiesManager, mPointListener);
        issueFieldsManagerEdit.initFields(windowMode == CREATE_MODE);
    }

    public boolean checkPermissionForPointEditing() {
        // Create mode may always edit the point; edit mode needs the "update_point" capability.
        return windowMode == CREATE_MODE || capabilitiesManager.checkPermissions(new String[]{"update_point"});
    }

    public SpannedString getLockMessage() {
        return capabilitiesManager.getLockMessage("update_point");
    }

    @Override
    public Loader<List<Exception>> onCreateLoader(int id, Bundle args) {
        // Example: newInstance(5, 0, true) gives assignedUserId 0 and create mode, so the first
        // constructor runs with LOADER_MODE_NEW.
        return assignedUserId == 0 ?
                new IssueEditDownloader(getActivity(), issueId, windowMode == EDIT_MODE ? IssueEditDownloader.LOADER_MODE_EDIT : IssueEditDownloader.LOADER_MODE_NEW, capabilitiesManager, issueFieldsManagerEdit) :
                new IssueEditDownloader(getActivity(), issueId, assignedUserId, windowMode == EDIT_MODE ? IssueEditDownloader.LOADER_MODE_EDIT : IssueEditDownloader.LOADER_MODE_NEW, capabilitiesManager, issueFieldsManagerEdit);
    }

    @Override
    public void onLoadFinished(Loader<List<Exception>> loader, List<Exception> exceptions) {
        // Posting runs the dialog closing after this callback returns, since the support library
        // rejects fragment transactions made inside onLoadFinished.
        handler.post(this::closeProgressDialog);
        // Errors are always shown; the screen closes only if no usable issue resulted, after
        // deleting any leftover UPDATE row and releasing the lock, and the caller is told to
        // refresh its list.
        if (!exceptions.isEmpty()) {
            ErrorDialogs.showDialog(exceptions);
            if (issueFieldsManagerEdit.getIssue() == null || !issueFieldsManagerEdit.getIssue().issueReasonablyForWork) {
                JIssue brokenUpdateData = JIssue.getIssueFromDb(issueId, RowMission.UPDATE.ordinal());
                if (brokenUpdateData != null) {
                    brokenUpdateData.delete();
                }
                IssuesSenderService.changeIssueAccessState(issueId, false);
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("update_list_after_exit", true));
                getActivity().finish();
                return;
            }
        }
        if (GPlayServicesUtil.checkIfGServicesAvailableWithoutMessage(getActivity()))
            setupPoint();
    }

    @Override
    public void onLoaderReset(Loader<List<Exception>> loader) {

    }

    public boolean isIssueCompletelyDownloaded() {
        return issueFieldsManagerEdit.getIssue() != null && issueFieldsManagerEdit.getIssue().isCompletelyDownloaded;
    }

    public void deleteChangedData() {
        if (issueFieldsManagerEdit.getIssue() != null)
            issueFieldsManagerEdit.getIssue().deleteChangedData();
    }

    /**
     * Unlike changesExist, this ignores create mode and download state and asks only the field
     * manager's change list.
     */
    public boolean hasUpdates() {
        return !issueFieldsManagerEdit.getChanges().isEmpty();
    }

    public boolean canSendIssue() {
        // False while a file is being processed, between the FILE_PROCESSING_STARTED and
        // FILE_PROCESSING_ENDED clauses.
        return !issueFieldsManagerEdit.isFileInProcess();
    }

    private class IssueSenderInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to any broadcast with that action: with no recorded error the activity
            // finishes and asks the caller to refresh; otherwise the error is shown and the screen
            // stays open.
            if (closeProgressDialog()) {
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("update_list_after_exit", true));
                getActivity().finish();
            }
        }
    }
}
