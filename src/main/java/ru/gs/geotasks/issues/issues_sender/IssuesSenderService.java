/*
 * Uploads locally changed and newly drafted issues to the server from a started service, doing the
 * network work in an AsyncTask. startIssuesSendingProcess starts the service when the device is
 * online, the service is not already running, and JIssue reports pending ids. onStartCommand then
 * either builds batch sets from those pending ids, leaving out ids already in catchedErrors, or
 * takes one id from the intent extras. ChangesUploader sends every updated issue and then every
 * new one, and records each failure in the static catchedErrors map. In batch mode it keeps
 * rerunning on the refreshed sets until none remain, then broadcasts success or posts an error
 * notification and stops the service.
 */
package ru.gs.geotasks.issues.issues_sender;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.IssueFilesLoadingManager;
import ru.gs.geotasks.issue.OriginalData;
import ru.gs.geotasks.issues.IssuesActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.FileUploadAnswer;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.CreateTask;
import ru.gs.geotasks.rest.send.UpdateTask;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * catchedErrors and lockedIssueIds are static, so their contents outlive a single service instance
 * and stay for as long as the process lives.
 */
public class IssuesSenderService extends Service {

    /**
     * Extra keys written by getIntentForOneIssue and read back in onStartCommand to choose
     * single-issue mode and the create or update path.
     */
    public static final String IS_DRAFT = "is_draft";
    public static final String ISSUE_ID = "issue_id";
    private static final String ISSUE_WAS_CREATED = "Issue was created";
    private static final String ISSUE_WAS_UPDATED = "Issue was updated";
    private static final String WITH_PHOTO = "With photo";
    private static final String WITHOUT_PHOTO = "Without photo";
    private static final String ISSUE_SENDING_ACTION = "Action";
    private static final String ISSUE_MEDIA_INFO = "Issue media info";
    private static final String FLURRY_ISSUE_SENDING_INFO = "Issue";
    private static HashSet<Long> lockedIssueIds = new HashSet<>();
    /**
     * Maps an issue id to the failure from its last send. The value is either an
     * IllegalArgumentException holding translated server text or the raw exception. Ids present
     * here are filtered out of every batch run, so a failing issue is not resent over and over.
     */
    public static HashMap<Long, Exception> catchedErrors = new HashMap<>();
    /**
     * Action names broadcast through LocalBroadcastManager, so receivers must register with the
     * local manager and not the global one.
     */
    public static final String SENDER_SERVICE_ALL_ISSUES_WERE_SENT = "sender_service_all_issues_were sent";
    public static final String SENDER_SERVICE_ONE_ISSUE_WAS_SENT = "sender_service_one_issue_was_sent";
    public static final String SENDER_SERVICE_SINGLE_ERROR_CATCHED = "single_error_catched";
    public static final String SENDER_SERVICE_MULTIPLE_ERRORS_CATCHED = "multiple_error_catched";
    Set<Long> idsOfUpdatedIssues = new HashSet<>(), idsOfNewIssues = new HashSet<>();
    /**
     * Checkpoint for the timing logs: each Log.d prints the milliseconds since the previous
     * checkpoint, and the code then resets it.
     */
    long timeInMillis = 0;


    public static synchronized boolean changeIssueAccessState(long issueId, boolean isLock) {

        return true;

    }

    /**
     * With isDraft true, onStartCommand puts the id in the new-issue set, so it is sent with
     * createIssue. With false it goes in the updated set and is sent with uploadIssueUpdate,
     * unless the loaded issue has no original.
     */
    public static Intent getIntentForOneIssue(long issueId, boolean isDraft) {
        return new Intent(MyApp.getInstance(), IssuesSenderService.class).
                putExtra(ISSUE_ID, issueId).
                putExtra(IS_DRAFT, isDraft);
    }

    
    public static void startIssuesSendingProcess() {
        // start process only if mechanism was stopped before
        if (!MyApp.getInstance().isNetworkStateOnline() || MyApp.getInstance().isServiceRunning(IssuesSenderService.class)) return;
        // The count includes ids that already have an entry in catchedErrors. If all pending ids
        // have failed before, the service still starts, finds empty sets and stops itself.
        if (JIssue.getUpdatesIds().size() + JIssue.getNewIds().size() != 0) {
            MyApp.getInstance().startService(new Intent(MyApp.getInstance(), IssuesSenderService.class));
        }

    }

    /**
     * START_STICKY lets the system restart the service with a null intent, and that case is
     * handled as a batch run by the first branch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // если был запущен один элемент (передаются extra c id), то обработать его
        if ((intent == null) || (intent.getExtras() == null) || !intent.getExtras().containsKey(ISSUE_ID)) {
            fillAndProcessSets();

            if (idsOfNewIssues.size() + idsOfUpdatedIssues.size() == 0){
                stopSelf();
            }
            else {
                new ChangesUploader(null).execute();
                // Only batch runs go to the foreground, with notification id 3. A single-issue run
                // stays a plain started service.
                startForeground(3, createOnGoingNotification());
            }

        } else {
            long oneItemId = intent.getExtras().getLong(ISSUE_ID);
            // Fresh sets are assigned before the uploader is built so that the task captures
            // exactly this one id and none of an earlier batch.
            idsOfNewIssues = new HashSet<>();
            idsOfUpdatedIssues = new HashSet<>();
            if (intent.getExtras().getBoolean(IS_DRAFT)) {
                idsOfNewIssues.add(oneItemId);
            } else {
                idsOfUpdatedIssues.add(oneItemId);
            }
            // In single mode onPostExecute only broadcasts the one-issue result and stops the
            // service. A failure is still stored in catchedErrors but raises no notification.
            new ChangesUploader(oneItemId).execute();
        }
        timeInMillis = System.currentTimeMillis();
        Log.d(this.toString(), "onStartCommand");
        return START_STICKY;
    }
    /**
     * stopForeground(true) also removes the ongoing upload notification posted in batch mode.
     */
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the pending ids from JIssue, then rebuilds both sets as LinkedHashSets without ids
     * found in catchedErrors, keeping the source order. Example: updates {5, 7}, new {9}, errors
     * for 7 gives updated {5} and new {9}.
     */
    private void fillAndProcessSets() {
        idsOfUpdatedIssues = JIssue.getUpdatesIds();
        idsOfNewIssues = JIssue.getNewIds();
        for (long issueId : lockedIssueIds) {
            idsOfUpdatedIssues.remove(issueId);
            idsOfNewIssues.remove(issueId);
        }

        Set<Long> tempSet = new LinkedHashSet<>();
        for (long issueId : idsOfNewIssues) {
            if (!catchedErrors.containsKey(issueId)) tempSet.add(issueId);
        }
        idsOfNewIssues = tempSet;
        tempSet = new LinkedHashSet<>();
        for (long issueId : idsOfUpdatedIssues) {
            if (!catchedErrors.containsKey(issueId)) tempSet.add(issueId);
        }
        idsOfUpdatedIssues = tempSet;
    }

    /**
     * doInBackground runs off the main thread and onPostExecute back on it. A null singleItemId
     * means batch mode.
     */
    private class ChangesUploader extends AsyncTask<Void, Void, Void> {
        /**
         * Overwritten by each sendIssue call, so after a run it holds the last issue that was
         * processed.
         */
        EditableIssue editableIssue;
        // Each task keeps its own sets and single id, so a later start does not change a running task.
        final Set<Long> updatedIds = idsOfUpdatedIssues, newIds = idsOfNewIssues;
        final Long singleItemId;

        ChangesUploader(Long singleItemId) {
            this.singleItemId = singleItemId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d(this.toString(), "doInBackground started after " + (System.currentTimeMillis() - timeInMillis));
            timeInMillis = System.currentTimeMillis();

            // Updated issues are always sent before new ones within one run.
            for (Long issueId : updatedIds) {
                boolean isAccessResolved = (singleItemId != null) || changeIssueAccessState(issueId, true);
                if (!isAccessResolved) continue;
                try {
                    Log.d(this.toString(), "before " + issueId + " sendIssue after " + (System.currentTimeMillis() - timeInMillis));
                    timeInMillis = System.currentTimeMillis();
                    sendIssue(issueId, false);
                } catch (RetrofitError e) {
                    try {
                        catchedErrors.put(issueId, new IllegalArgumentException(Exc.getTranslatedErrorText(e, new JIssue())));
                    } catch (JSONException e1) {
                        catchedErrors.put(issueId, e);
                    }
                } catch (Exception e) {
                    catchedErrors.put(issueId, e);
                } finally {
                    Log.d(this.toString(), issueId + " loading finished after " + (System.currentTimeMillis() - timeInMillis));
                    timeInMillis = System.currentTimeMillis();

                    if (singleItemId == null) {
                        changeIssueAccessState(issueId, false);
                    }
                }

            }
            for (Long issueId : newIds) {
                boolean isAccessResolved = changeIssueAccessState(issueId, true) || (singleItemId != null);
                if (!isAccessResolved) continue;
                try {
                    sendIssue(issueId, true);
                } catch (RetrofitError e) {
                    // Same handling as for updated issues, except that any exception raised while
                    // translating keeps the raw Retrofit error.
                    try {
                        catchedErrors.put(issueId, new IllegalArgumentException(Exc.getTranslatedErrorText(e, new JIssue())));
                    } catch (Exception e1) {
                        catchedErrors.put(issueId, e);
                    }
                } catch (Exception e) {
                    catchedErrors.put(issueId, e);
                } finally {
                    changeIssueAccessState(issueId, false);
                }
            }

            return null;
        }


        /**
         * deleteChangedData runs only after uploadData returns. If the upload throws, the local
         * changes stay in place and the issue is still pending, with its failure recorded by the
         * caller.
         */
        private void sendIssue(Long issueId, boolean isDraft) throws Exception {
            editableIssue = initializeEditableIssueForSend(issueId, isDraft);

            JIssue resultIssue = uploadData(editableIssue);            // sending data to server
            editableIssue.deleteChangedData();
            resultIssue.save();
            // Once the server copy is saved, its original files are fetched for the returned
            // issue.
            IssueFilesLoadingManager.loadOriginalFiles(new OriginalData(resultIssue), true);

        }



        private EditableIssue initializeEditableIssueForSend(Long issueId, boolean isDraft) throws Exception {
            EditableIssue editableIssue = new EditableIssue(isDraft, issueId);
            editableIssue.loadGeneralData(false);
            IssueFilesLoadingManager.loadAllFiles(editableIssue, false);
            return editableIssue;
        }

        /**
         * Files are uploaded first because the server answer gives each file its uuid, and the
         * main photo uuid is set on the issue before UpdateTask or CreateTask is built from it. An
         * exception from any Rest call leaves this method and is recorded by doInBackground.
         */
        public JIssue uploadData(EditableIssue editableIssue) throws JSONException {
            for (JFileInfo fileInfo : editableIssue.getFilesForSend()) {
                FileUploadAnswer result = Rest.issues.uploadFile(new TypedFile(fileInfo.getFileMimeType(), new File(fileInfo.getPath())));
                // Only the first element of the answer's data array is taken as the uuid of the
                // uploaded file.
                fileInfo.fileUuid = result.data[0];
                if (fileInfo.isMainPhoto) editableIssue.setMainPhotoUuid(fileInfo.fileUuid);
            }

            JIssue result;
            Map<String, String> parametersIssueStatusInfo = new HashMap<>();

            // A non-null original means the issue already exists on the server. Its removed files
            // are deleted there one by one before the update is sent. Otherwise the issue is
            // created.
            if (editableIssue.getOriginal() != null) {
                for (JFileInfo fileInfo : editableIssue.getChanged().getFilesForDelete()) {
                    Rest.issues.deleteFile(MyApp.getCurrentCircleId(), editableIssue.getIssueId(), fileInfo.getId());
                }
                result = Rest.issues.uploadIssueUpdate(MyApp.getCurrentCircleId(), editableIssue.getIssueId(), new UpdateTask(editableIssue));
                parametersIssueStatusInfo.clear();
                parametersIssueStatusInfo.put(ISSUE_SENDING_ACTION, ISSUE_WAS_UPDATED);


            } else {
                result = Rest.issues.createIssue(MyApp.getCurrentCircleId(), new CreateTask(editableIssue));
                parametersIssueStatusInfo.clear();
                parametersIssueStatusInfo.put(ISSUE_SENDING_ACTION, ISSUE_WAS_CREATED);

            }
            return result;
        }

        /**
         * In batch mode the sets are rebuilt from the database, so issues changed during the run
         * are found. Example: issue 5 was sent while issue 8 was edited, so the refill gives {8}
         * and a new uploader starts. When both sets are empty, an error notification is shown if
         * catchedErrors has any entry, otherwise the all-sent broadcast goes out, and the service
         * stops.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(this.toString(), "onPostExecute after " + (System.currentTimeMillis() - timeInMillis));
            if (singleItemId != null) {
                issueUpdatingComplete();
                stopSelf();
            } else {
                fillAndProcessSets();
                for (Long issueId : catchedErrors.keySet()) {
                    idsOfUpdatedIssues.remove(issueId);
                    idsOfNewIssues.remove(issueId);
                }

                if (idsOfUpdatedIssues.isEmpty() && idsOfNewIssues.isEmpty()) {
                    if (!catchedErrors.isEmpty()) {
                        showNotificationAboutException();
                    } else issuesUpdatingComplete();
                    stopSelf();
                }
                else {

                    new ChangesUploader(null).execute();
                }
            }
        }

        /**
         * Uses notification id 2, so it does not replace the ongoing upload notification with id
         * 3. Tapping it opens IssuesActivity with NavigationActivity below it on the back stack.
         */
        private void showNotificationAboutException() {
            NotificationManager mNotificationManager = (NotificationManager) MyApp.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // =============NOTIFICATION CREATION
            int icon = R.drawable.error;
            CharSequence contentTitle = getString(R.string.error_catched);
            CharSequence contentText = getString(R.string.issues_send_errors_occurred);
            PendingIntent contentIntent = TaskStackBuilder.create(MyApp.getInstance())
                    .addParentStack(NavigationActivity.class)
                    .addNextIntent(new Intent(MyApp.getInstance(), NavigationActivity.class))
                    .addNextIntent(IssuesActivity.getIntentForSendingIssues(MyApp.getInstance()))
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApp.getInstance())
                    .setContentTitle(contentTitle)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.issues_send_errors_occurred)))
                    .setContentText(contentText)
                    .setLights(Color.CYAN, 100, 1100)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(icon);
            Notification notification = mBuilder.build();
            // The flags are added after build so that the notification cancels itself when tapped
            // and vibrates with the default pattern.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            mNotificationManager.notify(2, notification);

            //===== end notification creation
        }


        public void deleteFiles(EditableIssue editableIssue) {
            for (JFileInfo fileInfo : editableIssue.getFilesForDelete()) {
                JFileInfo.removeFileForDeleteFromDb(fileInfo.getId());
                final File file = new File(fileInfo.getPath());
                file.delete();
            }
        }


    }

    /**
     * Ongoing notification used for startForeground in batch mode. Tapping it opens IssuesActivity
     * with its sending intent.
     */
    public Notification createOnGoingNotification() {

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, IssuesActivity.getIntentForSendingIssues(this),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setOngoing(true)
                        .setContentTitle(getString(R.string.issues_sender_mechanism_active))
                        .setContentText(getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setContentIntent(contentIntent);

        return mBuilder.build();
    }
    /**
     * Sent only when a batch run ends with no recorded errors.
     */
    private void issuesUpdatingComplete() {
        Intent intent = new Intent(SENDER_SERVICE_ALL_ISSUES_WERE_SENT);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }

    /**
     * Sent when a single-issue run ends, whether or not the send succeeded.
     */
    private void issueUpdatingComplete() {

        Intent intent = new Intent(SENDER_SERVICE_ONE_ISSUE_WAS_SENT);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }
    private void singleErrorCatched() {
        Intent intent = new Intent(SENDER_SERVICE_SINGLE_ERROR_CATCHED);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }


    private void multipleErrorsCatched() {
        Intent intent = new Intent(SENDER_SERVICE_MULTIPLE_ERRORS_CATCHED);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }
}
