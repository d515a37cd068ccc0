/*
 * Sends a comment for one issue in the background, with optional media, a coordinate and a status
 * change. Callers fill it through the setters and the add/delete methods, then run it.
 * doInBackgroundActions posts the status change first if one is set. Then, if there is text, media
 * or a coordinate, it uploads each file, builds the comment from the returned file ids and sends
 * it. Any exception stops the sequence, is kept for getExc and makes onPostExecuteActions report
 * failure to observers.
 */
package ru.gs.geotasks.issue.commentMediaAddition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedFile;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.receive.FileUploadAnswer;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.CreatePoint;
import ru.gs.geotasks.rest.send.FileInstance;
import ru.gs.geotasks.rest.send.NewComment;
import ru.gs.geotasks.rest.send.UpdateTask;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.utils.AsyncTaskModel;

public class CommentSendingModel extends AsyncTaskModel <Exception>{

    private Exception mExc;
    private String mCommentText;
    private List<JFileInfo> mMediaFiles = new ArrayList<>();
    private List<JIssuePoint> mCoordinates = new ArrayList<>();
    private long mIssueId;
    private Long mReferenceId;
    /**
     * When non-null, a status update is sent before the comment, even if nothing else changed.
     */
    private Long mStatusToId;

    private NewComment mCommentForSend;

    @Override
    public Exception doInBackgroundActions() {
        try {
            if(mStatusToId != null) {
                // This runs first, so if a later step fails the status change has already been
                // sent.
                Rest.issues.uploadIssueUpdate(MyApp.getCurrentCircleId(), mIssueId, new UpdateTask(mIssueId, mStatusToId));
            }
            if(areChangesExist()) {
                // Must come before setMediaToComment: the upload stores each file's server id,
                // which the attachments carry.
                sendMedia(mMediaFiles);
                // Created before the attach steps, which add to this object.
                mCommentForSend = new NewComment(mIssueId, mReferenceId, mCommentText);

                setMediaToComment(mMediaFiles);
                setCoordinatesToComment();

                Rest.issues.sendComment(MyApp.getCurrentCircleId(), mIssueId, mCommentForSend);
            }
            return null;
        } catch (Exception e) {
            mExc = e;
            return e;
        }
    }

    @Override
    public void onPostExecuteActions(Exception exception) {
        if(exception == null)
            mObservable.notifySucceeded();
        else
            mObservable.notifyFailed();
    }

   public void setMediaToComment(List<JFileInfo> fileInfoList) {
        for(JFileInfo fileInfo : fileInfoList) {
            FileInstance fileInstance = new FileInstance(null, fileInfo.fileUuid, fileInfo.getName(), MyApp.getInstance().getString(R.string.sent_from) + MyApp.getInstance().getPackageName(), fileInfo.getGeom());
            // Type ids 1–4 map to photo, file, video and sound; a file with any other id is not
            // attached.
            switch (fileInfo.getFileType().getId()) {
                case 1:
                    mCommentForSend.addPhoto(fileInstance);
                    break;
                case 2:
                    mCommentForSend.addFile(fileInstance);
                    break;
                case 3:
                    mCommentForSend.addVideo(fileInstance);
                    break;
                case 4:
                    mCommentForSend.addSound(fileInstance);
                    break;
            }
        }
    }

    public void setCoordinatesToComment() {
        for(JIssuePoint issuePoint : mCoordinates) {
            mCommentForSend.addCoordinate(new CreatePoint(issuePoint));
        }
    }

    public void sendMedia(List<JFileInfo> list) {
        for(JFileInfo fileInfo : list) {
            FileUploadAnswer fileUploadAnswer = Rest.issues.uploadFile(new TypedFile("multipart/form-data", new File(fileInfo.getPath())));
            // Only the first id in the upload answer is kept.
            fileInfo.setFileUuid(fileUploadAnswer.data[0]);
        }
    }

    public void setIssueId(long mIssueId) {
        this.mIssueId = mIssueId;
    }

    public void setReferenceId(Long mReferenceId) {
        this.mReferenceId = mReferenceId;
    }

    public void setCommentText(String mCommentText) {
        this.mCommentText = mCommentText;
    }

    /**
     * Replaces any earlier point, so at most one coordinate is sent.
     */
    public void setCoordinates(JIssuePoint point) {
        mCoordinates.clear();
        mCoordinates.add(point);
    }

    public void setStatusToId(Long mStatusToId) {
        this.mStatusToId = mStatusToId;
    }

    public Exception getExc() {
        return mExc;
    }

    public String getCommentText() {
        return mCommentText;
    }

    public List<JFileInfo> getMediaFiles() {
        return mMediaFiles;
    }

    public List<JIssuePoint> getCoordinates() {
        return mCoordinates;
    }

    public void addMediaFile(JFileInfo fileInfo) {
        mMediaFiles.add(fileInfo);
    }

    public void deleteMediaFile(JFileInfo fileInfo) {
        mMediaFiles.remove(fileInfo);
    }

    public void deleteCoordinate() {
        mCoordinates.clear();
    }

    public boolean areChangesExist() {
        // Text counts as a change whenever it is non-empty, even if it is only whitespace.
        return (mCommentText != null && !mCommentText.isEmpty()) || !mMediaFiles.isEmpty() || !mCoordinates.isEmpty();
    }

    public boolean canSendEmptyComment() {
        // True when only a status change is pending; running then sends the status update alone
        // and no comment.
        return !areChangesExist() && mStatusToId != null;
    }
}
