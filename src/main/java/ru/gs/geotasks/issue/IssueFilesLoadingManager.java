/*
 * Downloads an issue's original media files from the server into app storage and keeps their local
 * database rows in step, or reads those rows alone when working offline. loadAllFiles runs
 * loadOriginalFiles and then, unless cancelled, loadChangedFiles. loadOriginalFiles calls loadFile
 * for each server file; loadFile writes through a temp directory after checkInsideFolder has
 * vetted the name. Progress goes out as local broadcasts on the MEDIA_INFO action: first the total
 * under MEDIA_COUNT_INFO, then a position for each saved file under MEDIA_PROGRESS_INFO. One
 * static cancel flag is shared by all loads and is read between files.
 */
package ru.gs.geotasks.issue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.annotation.NotMainThread;
import ru.gs.geotasks.issue.fieldblocks.media.ThumbnailsManager;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JFileInfo;

public class IssueFilesLoadingManager {

    public static final String MEDIA_INFO = "media_info";
    public static final String MEDIA_COUNT_INFO = "media_count_info";
    public static final String MEDIA_PROGRESS_INFO = "media_progress_info";
    /**
     * Set from outside through setIsCancelled, reset by each loadOriginalFiles, and read both
     * inside its file loop and by loadAllFiles afterwards.
     */
    private static boolean mIsCancelled;

    public static void setIsCancelled(boolean isCancelled) { mIsCancelled = isCancelled; }

    /**
     * Reset the flag at the start so a cancel from an earlier load does not stop this one. With an
     * online source, each server file is fetched and saved, and local rows the server no longer
     * lists are removed. Per-file errors are gathered and the loop moves on to the next file; the
     * gathered errors are returned.
     */
    @NotMainThread
    public static List<Exception> loadOriginalFiles(OriginalData originalData, boolean useOnlineSource) {
        mIsCancelled = false;
        // Snapshot of the local rows taken before any download; it is compared against the server
        // list afterwards to find stale files.
        List<JFileInfo> tempFiles = JFileInfo.getFilesFromDB(originalData.getIssueId(), true);
        List<Exception> exceptions = new ArrayList<>();
        if (useOnlineSource) {
            int i = 0;
            try {
                // A failure here or in the cleanup loop lands in the outer catch, which ends the
                // whole load with that one error recorded.
                originalData.setFiles(Rest.issues.getFilesForIssue(MyApp.getCurrentCircleId(), originalData.issue.id));
                sendMediaCountInfo(originalData.getFiles().size());
                for (JFileInfo file : originalData.getFiles()) {
                    try {
                        // Cancelling skips the cleanup of stale local files as well
                        if (mIsCancelled) return exceptions;
                        loadFile(file, originalData.getIssueId());
                        file.parentIssueId = originalData.getIssueId();
                        file.rowStateOrdinal = RowState.NORMAL.ordinal();
                        ThumbnailsManager.makeVideoThumbnail(file);
                        file.save();
                        // i++ passes the value before incrementing, and i only advances on
                        // success, so if the second of three files fails the positions sent are 0
                        // and 1.
                        sendMediaProgressInfo(i++);
                    } catch (Exception e) {
                        exceptions.add(e);
                    }
                }
                // Any local row whose id is absent from the server list is removed from the
                // database and its file deleted; with local ids 4 and 7 and server ids 7 and 9,
                // only 4 goes.
                for (JFileInfo tempFile : tempFiles) {
                    boolean need_delete = true;
                    for (JFileInfo f : originalData.getFiles()) {
                        if (f.getId().equals(tempFile.getId())) {
                            need_delete = false;
                            break;
                        }
                    }
                    if (need_delete) {
                        JFileInfo.removeOriginalFileFromDb(tempFile.getId());
                        File forDelete = new File(tempFile.getPath());
                        forDelete.delete();
                    }
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        } else {
            originalData.setFiles(tempFiles);
        }
        return exceptions;
    }

    @NotMainThread
    public static void loadChangedFiles(ChangedData changedData) {
        // Reads with the false flag, where loadOriginalFiles reads with true.
        changedData.files = JFileInfo.getFilesFromDB(changedData.getIssueId(), false);
    }

    /**
     * Changed files are skipped once the original load was cancelled. Returns the errors of the
     * original files' load.
     */
    @NotMainThread
    public static List<Exception> loadAllFiles(EditableIssue issue, boolean useOnlineSource) {
        List<Exception> exceptions = new ArrayList<>();
        if (issue.getOriginal() != null) {
            exceptions = loadOriginalFiles(issue.getOriginal(), useOnlineSource);
        }
        if (!mIsCancelled) {
            loadChangedFiles(issue.getChanged());
        }
        return exceptions;
    }

    /**
     * Count and progress share the MEDIA_INFO action, so receivers tell them apart by which extra
     * key is present.
     */
    private static void sendMediaCountInfo(int mediaCount) {
        Intent intent = new Intent(MEDIA_INFO);
        intent.putExtra(MEDIA_COUNT_INFO, mediaCount);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }

    private static void sendMediaProgressInfo(int position) {
        Intent intent = new Intent(MEDIA_INFO);
        intent.putExtra(MEDIA_PROGRESS_INFO, position);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }

    /**
     * If a file of that name already exists in the issue's directory it is not fetched again; only
     * its path is recorded. Otherwise the body is streamed into a file under temp_news_media,
     * which is only renamed into news_media after the stream has been fully copied.
     */
    private static void loadFile(JFileInfo file, long issueId) throws IOException {
        File destFile = null;
        File tempFile = null;
        File destDir = MyApp.getInstance().getBaseContext().getExternalFilesDir("/news_media/" + String.valueOf(issueId));
        checkInsideFolder(destDir, file.getName());
        try {
            destFile = new File(destDir, file.getName());
            if (!destFile.exists()) {
                tempFile = new File(MyApp.getInstance().getBaseContext().getExternalFilesDir("/temp_news_media/" + String.valueOf(issueId)), file.getName());
                // createNewFile returns false when the temp file already exists, and that is
                // treated as a failure.
                if (tempFile.createNewFile()) {
                    Response response;
                    // Type id 1 is fetched through getSmallPhoto, every other type through
                    // getFile.
                    if (file.getFileType().getId() == 1) {
                        response = Rest.issues.getSmallPhoto(MyApp.getCurrentCircleId(), issueId, file.getId());
                    } else {
                        response = Rest.issues.getFile(MyApp.getCurrentCircleId(), issueId, file.getId());
                    }
                    InputStream is = response.getBody().in();
                    FileOutputStream os = new FileOutputStream(tempFile.getAbsolutePath());
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    os.close();
                    is.close();
                    if (!tempFile.renameTo(destFile)) {
                        throw new IOException("Cannot save file");
                    }
                } else {
                    throw new IOException("Cannot save file");
                }
            }
            file.setPath(destFile.getAbsolutePath());
        } catch (IOException e) {
            // Deleting both the partial and the final file before rethrowing lets
            // loadOriginalFiles record the error and move on to the next file.
            tempFile.delete();
            destFile.delete();
            throw e;
        }
    }

    /**
     * Canonical paths resolve "..", so with folder /x/news_media/5 the name ../6/a becomes
     * /x/news_media/6/a, which lacks the prefix /x/news_media/5/ and is rejected; a null name is
     * rejected too. The appended separator stops a sibling such as /x/news_media/55 from matching.
     */
    private static void checkInsideFolder(File folder, String name) throws IOException {
        // A null folder, which getExternalFilesDir may return, falls back to the canonical path of
        // new File(""), the working directory.
        File base = folder != null ? folder : new File("");
        String basePath = base.getCanonicalPath() + File.separator;
        if (name == null || !new File(folder, name).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Cannot save file");
        }
    }
}
