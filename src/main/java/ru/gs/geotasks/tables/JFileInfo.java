/*
 * Keeps records of media files attached to an issue, one row per file and row state.
 * rowStateOrdinal holds a RowState ordinal, and the static queries and deletes separate rows in
 * the NORMAL state from rows in any other state. For example, one method deletes only the
 * NEED_DELETE row of a file ID and another deletes only its NORMAL row. fileType is not stored:
 * save writes its id into fileTypeId, and getFileType rebuilds it when needed. isFileExistInMemory
 * finds a local path in the app's external files directory when none is set.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.File;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.RowState;
import ru.gs.geotasks.issue.fieldblocks.media.FileInformation;
import ru.gs.geotasks.issue.fieldblocks.media.FileTypes;

public class JFileInfo extends SugarRecord<JFileInfo> {
    public Long parentIssueId;
    Long id;
    String name;
    String description;
    @Ignore
    FileTypes fileType;
    String path;
    JGeom geom;

    @Ignore
    private boolean deleted;

    /**
     * Ordinal of a RowState. Together with id it identifies one row, so a single file can have a
     * NORMAL row and a row in another state at the same time.
     */
    public int rowStateOrdinal;
    public String fileUuid;

    public boolean isMainPhoto = false;

    int order;

    String errors;
    String informationMessage;
    int fileTypeId;

    private String mThumbnailBitmapPath;

    public JFileInfo() {
    }

    public JFileInfo(String errors) {
        this.errors = errors;
    }

    public JFileInfo(RowState rowState) {
        rowStateOrdinal = rowState.ordinal();
    }

    /**
     * Builds video_thumbnails/<parentIssueId>/thumbnail_<name> inside the external files
     * directory; for issue 12 and name a.mp4 that is thumbnail_a.mp4 under video_thumbnails/12.
     */
    public static File getThumbnailFile(long parentIssueId, String name) {
        File thumbnailSavingDir = MyApp.getInstance().getBaseContext()
                .getExternalFilesDir("/video_thumbnails/" + parentIssueId);

        return new File(thumbnailSavingDir, "thumbnail_" + name);
    }

    public static JFileInfo getFileInfoById(Long fileId) {
        List<JFileInfo> list = JFileInfo.find(JFileInfo.class, "ID = ?",
                new String[]{String.valueOf(fileId)}, null, null,
                "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * With createRowState true this returns the NORMAL rows of the issue; with false it returns
     * every row in any other state. Both results are ordered by the ORDER_FIELD column.
     */
    public static List<JFileInfo> getFilesFromDB(long parentIssueId, boolean createRowState) {
        String sqlStr = "PARENT_ISSUE_ID = ? AND ROW_STATE_ORDINAL = ?";
        if (!createRowState) sqlStr = "PARENT_ISSUE_ID = ? AND ROW_STATE_ORDINAL != ?";

        return JFileInfo.find(JFileInfo.class, sqlStr,
                new String[]{String.valueOf(parentIssueId), String.valueOf(RowState.NORMAL.ordinal())}, null,
                "ORDER_FIELD", null);
    }

    /**
     * Deletes the row only when it is marked NEED_DELETE, so a NORMAL row with the same ID stays.
     */
    public static void removeFileForDeleteFromDb(long fileId) {
        JFileInfo.deleteAll(JFileInfo.class, "id = ? and ROW_STATE_ORDINAL = ?"
                , String.valueOf(fileId), String.valueOf(RowState.NEED_DELETE.ordinal()));
    }

    /**
     * The counterpart of the method above: only the NORMAL row of this ID is deleted.
     */
    public static void removeOriginalFileFromDb(long fileId) {
        JFileInfo.deleteAll(JFileInfo.class, "id = ? and ROW_STATE_ORDINAL = ?"
                , String.valueOf(fileId), String.valueOf(RowState.NORMAL.ordinal()));
    }

    /**
     * Clears every row of the issue whose state is not NORMAL.
     */
    public static void removeNonOriginalFiles(long parentIssueId) {
        JFileInfo.deleteAll(JFileInfo.class, "PARENT_ISSUE_ID = ? and ROW_STATE_ORDINAL != ?"
                , String.valueOf(parentIssueId), String.valueOf(RowState.NORMAL.ordinal()));
    }

    @Override
    public void save() {
        // The type id is copied first because fileType is not a column, and this is how the type
        // survives a save and reload.
        fileTypeId = getFileType().getId();
        // The lookup matches both id and state, so a file's NORMAL row and its changed row stay
        // separate rows when each is saved.
        if (getDbId() == null) {
            List<JFileInfo> list = JFileInfo.find(JFileInfo.class, "id = ? and ROW_STATE_ORDINAL = ?",
                    new String[]{String.valueOf(id), String.valueOf(rowStateOrdinal)}, null,
                    "DB_ID", "1");
            for (JFileInfo fl : list) {
                setDbId(fl.getDbId());
            }
        }
        super.save();
    }

    public void setData(int fileTypeId, String name, String description, String path, Long parentIssueId) {
        fileType = new FileTypes(fileTypeId);
        this.path = path;
        this.name = name;
        this.parentIssueId = parentIssueId;
    }

    public String getInformationMessage() {
        return informationMessage;
    }

    public void setInformationMessage(String informationMessage) {
        this.informationMessage = informationMessage;
    }

    public String getFileMimeType() {
        return FileInformation.getMimeType(path);
    }

    public Long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public FileTypes getFileType() {
        // Rebuilt lazily after loading from the database, where only fileTypeId is stored.
        if (fileType == null)
            this.fileType = new FileTypes(fileTypeId);
        return fileType;
    }

    public String getDescription() {
        return description;
    }

    public String getErrors() {
        return errors;
    }

    public JGeom getGeom() {
        return geom;
    }

    public void setGeom(JGeom geom) {
        this.geom = geom;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }

    /**
     * A path that is already set is checked as it is. Without one, the method looks for name under
     * news_media/<issueId> in the external files directory. When the file is found it also fills
     * path and the thumbnail path from getThumbnailFile, so later calls take the first branch.
     */
    public boolean isFileExistInMemory(long issueId) {
        boolean fileExists = false;

        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            fileExists = file.exists();
        } else {
            if (name != null) {
                File file = new File(MyApp.getInstance().getBaseContext()
                        .getExternalFilesDir("/news_media/" + issueId), name);

                if (file.exists()) {
                    fileExists = true;
                    path = file.getAbsolutePath();
                    mThumbnailBitmapPath = getThumbnailFile(issueId, name).getAbsolutePath();
                }
            }
        }

        return fileExists;
    }

    public String getThumbnailBitmapPath() {
        return mThumbnailBitmapPath;
    }

    public void setThumbnailBitmapPath(String mThumbnailBitmapPath) {
        this.mThumbnailBitmapPath = mThumbnailBitmapPath;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
