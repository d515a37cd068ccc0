package ru.gs.geotasks.issue.commentMediaAddition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapterForEdit;
import ru.gs.geotasks.issue.fieldblocks.media.MediaManager;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.nav.DeepNavigationActivity;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.utils.AsyncTaskModel;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Writes a comment to an issue, with media files and a location: a comment of its own, an answer
 * to another comment, or the comment that goes with a status change (which may be empty). The
 * notification actions open it too. CommentSendingModel sends; FileProcessingModel turns each
 * picked file into an attachment. Both models outlive a rotation.
 */
public class IssueCommentsMediaActivity extends DeepNavigationActivity implements AsyncTaskModel.Observer {

    private static final String ISSUE_ID = "issue_id";
    private static final String COMMENT_ID = "comment_id";
    private static final String USER_NAME = "user_name";
    private static final String STATUS_FROM_ID = "status_from_id";
    private static final String STATUS_TO_ID = "status_to_id";
    private static final String FROM_NOTIFICATION = "from_notification";

    private CommentSendingModel mCommentSendingModel;
    private FileProcessingModel mFileProcessingModel;
    private MediaManager mMediaManager;
    private MediaAdapterForEdit mMediaAdapter;
    private EditText mCommentText;
    private TextView mLocationText;
    private boolean mFromNotification;

    public static Intent getIntentForRootComment(Activity activity, long issueId) {
        Intent intent = new Intent(activity, IssueCommentsMediaActivity.class);
        intent.putExtra(ISSUE_ID, issueId);
        return intent;
    }

    public static Intent getIntentForAnswerToComment(Activity activity, long issueId, long commentId, String userName) {
        return getIntentForRootComment(activity, issueId)
                .putExtra(COMMENT_ID, commentId)
                .putExtra(USER_NAME, userName);
    }

    public static Intent getIntentForStatusChange(Activity activity, long issueId, long statusFromId, long statusToId) {
        return getIntentForRootComment(activity, issueId)
                .putExtra(STATUS_FROM_ID, statusFromId)
                .putExtra(STATUS_TO_ID, statusToId);
    }

    /**
     * The extras travel through the notification's broadcast into the intent the receiver starts.
     */
    public static Intent getIntentForNotificationStatusChange(Context context, long issueId, long statusId, long statusToId) {
        return new Intent(context, IssueCommentsMediaActivity.class)
                .putExtra(ISSUE_ID, issueId)
                .putExtra(STATUS_FROM_ID, statusId)
                .putExtra(STATUS_TO_ID, statusToId)
                .putExtra(FROM_NOTIFICATION, true);
    }

    public static Intent getIntentForNotificationAnswerToComment(Context context, long issueId, long commentId, String userName) {
        return new Intent(context, IssueCommentsMediaActivity.class)
                .putExtra(ISSUE_ID, issueId)
                .putExtra(COMMENT_ID, commentId)
                .putExtra(USER_NAME, userName)
                .putExtra(FROM_NOTIFICATION, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_comments_media_activity_layout);
        setUpDrawer(false);

        long issueId = getIntent().getLongExtra(ISSUE_ID, 0);
        long commentId = getIntent().getLongExtra(COMMENT_ID, 0);
        long statusToId = getIntent().getLongExtra(STATUS_TO_ID, 0);
        mFromNotification = getIntent().getBooleanExtra(FROM_NOTIFICATION, false);

        Object[] retained = (Object[]) getLastCustomNonConfigurationInstance();
        if (retained != null) {
            mCommentSendingModel = (CommentSendingModel) retained[0];
            mFileProcessingModel = (FileProcessingModel) retained[1];
        } else {
            mCommentSendingModel = new CommentSendingModel();
            mCommentSendingModel.setIssueId(issueId);
            if (commentId != 0) mCommentSendingModel.setReferenceId(commentId);
            if (statusToId != 0) mCommentSendingModel.setStatusToId(statusToId);
            mFileProcessingModel = new FileProcessingModel();
        }
        mMediaManager = new MediaManager(this, issueId);
        mFileProcessingModel.setMediaManager(mMediaManager);

        setTitle(getString(R.string.issue) + " #" + issueId);
        ((TextView) findViewById(R.id.comment_header)).setText(getHeaderText(commentId, statusToId));

        mCommentText = (EditText) findViewById(R.id.comment_text);
        mLocationText = (TextView) findViewById(R.id.comment_location);
        mLocationText.setOnClickListener(v -> {
            mCommentSendingModel.deleteCoordinate();
            showLocation();
        });
        showLocation();

        mMediaAdapter = new MediaAdapterForEdit(this, issueId, new ArrayList<>(mCommentSendingModel.getMediaFiles()), fileInfo -> {
            mCommentSendingModel.deleteMediaFile(fileInfo);
            mMediaAdapter.remove(fileInfo);
        });
        mMediaAdapter.setMediaManager(mMediaManager);
        mMediaAdapter.setFilesDownloaded(true);
        ((GridView) findViewById(R.id.comment_media_grid)).setAdapter(mMediaAdapter);

        ((Button) findViewById(R.id.comment_add_media)).setText(R.string.add_media);
        ((Button) findViewById(R.id.comment_add_location)).setText(R.string.location);
        ((Button) findViewById(R.id.comment_send)).setText(R.string.send);
        ((Button) findViewById(R.id.comment_add_media)).setOnClickListener(v -> {
            if (mFileProcessingModel.isWorking()) {
                Toast.makeText(this, getString(R.string.wait_until_file_processing_will_finished), Toast.LENGTH_SHORT).show();
            } else {
                mMediaManager.addMedia(getString(R.string.add_media), 4);
            }
        });
        ((Button) findViewById(R.id.comment_add_location)).setOnClickListener(v ->
                startActivityForResult(MapWithSeveralPointsActivity.getIntentWithoutPoint(MapForCommentLocationActivity.class, true),
                        MapWithSeveralPointsActivity.REQUEST_CODE));
        ((Button) findViewById(R.id.comment_send)).setOnClickListener(v -> sendComment());

        mCommentSendingModel.registerObserver(this);
        mFileProcessingModel.registerObserver(this);
    }

    private String getHeaderText(long commentId, long statusToId) {
        if (statusToId != 0) {
            JStatus statusFrom = JStatus.getStatusById(getIntent().getLongExtra(STATUS_FROM_ID, 0));
            JStatus statusTo = JStatus.getStatusById(statusToId);
            return getString(R.string.issue_comments_media_status_change,
                    statusFrom == null ? "" : statusFrom.getName(),
                    statusTo == null ? "#" + statusToId : statusTo.getName());
        } else if (commentId != 0) {
            return getString(R.string.issue_comments_media_answer_to, getIntent().getStringExtra(USER_NAME));
        } else {
            return getString(R.string.issue_comments_media_new_comment);
        }
    }

    private void showLocation() {
        if (mCommentSendingModel.getCoordinates().isEmpty()) {
            mLocationText.setVisibility(View.GONE);
        } else {
            JIssuePoint point = mCommentSendingModel.getCoordinates().get(0);
            mLocationText.setVisibility(View.VISIBLE);
            mLocationText.setText(point.getAddress() != null ? point.getAddress() : point.getLatLng().toString());
        }
    }

    private void sendComment() {
        if (mFileProcessingModel.isWorking()) {
            Toast.makeText(this, getString(R.string.wait_until_file_processing_will_finished), Toast.LENGTH_SHORT).show();
            return;
        }
        mCommentSendingModel.setCommentText(mCommentText.getText().toString().trim());
        if (!mCommentSendingModel.areChangesExist() && !mCommentSendingModel.canSendEmptyComment()) {
            Toast.makeText(this, getString(R.string.necessary_to_enter_message_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MyApp.getInstance().isNetworkStateOnline()) {
            Toast.makeText(this, getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        mCommentSendingModel.startAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MapWithSeveralPointsActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                LatLng latLng = data.getParcelableExtra(MapWithSeveralPointsActivity.MARKER_LAT_LNG_LIST);
                if (latLng != null) {
                    mCommentSendingModel.setCoordinates(new JIssuePoint(latLng,
                            data.getStringExtra(MapWithSeveralPointsActivity.MARKER_TITLE_LIST),
                            data.getIntExtra(MapWithSeveralPointsActivity.MARKER_ZOOM_LIST, 0)));
                    showLocation();
                }
            }
        } else if (resultCode == RESULT_OK) {
            // a file from one of the sources MediaManager offered
            mFileProcessingModel.setAllDataForProcessing(requestCode, resultCode, data);
            mFileProcessingModel.startAsync();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return new Object[]{mCommentSendingModel, mFileProcessingModel};
    }

    @Override
    protected void onDestroy() {
        mCommentSendingModel.unregisterObserver(this);
        mFileProcessingModel.unregisterObserver(this);
        super.onDestroy();
    }

    // AsyncTaskModel.Observer

    @Override
    public void onAsyncStarted(AsyncTaskModel model) {
        if (model == mCommentSendingModel) {
            ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.data_sync));
        } else {
            mMediaAdapter.setFileInProcess(true);
        }
    }

    @Override
    public void onAsyncSucceeded(AsyncTaskModel model) {
        if (model == mCommentSendingModel) {
            ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
            if (mFromNotification) {
                Toast.makeText(this, getString(R.string.comment_to_issue_added), Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_OK);
            finish();
        } else {
            mMediaAdapter.setFileInProcess(false);
            mCommentSendingModel.addMediaFile(mFileProcessingModel.getFileInfo());
            mMediaAdapter.add(mFileProcessingModel.getFileInfo());
        }
    }

    @Override
    public void onAsyncFailed(AsyncTaskModel model) {
        if (model == mCommentSendingModel) {
            ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
            Exc.showErrorDialog(this, mCommentSendingModel.getExc());
        } else {
            mMediaAdapter.setFileInProcess(false);
            String text = getString(R.string.media_handling_error_occurred);
            if (mFileProcessingModel.getFileInfo() != null) {
                text += "\n" + mFileProcessingModel.getFileInfo().getErrors();
            }
            ErrorDialogs.showDialog(null, text, false);
        }
    }
}
