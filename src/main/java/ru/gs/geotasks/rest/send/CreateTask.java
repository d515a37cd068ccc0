/*
 * Builds the task request body from an edited issue. Scalar fields are copied only when the
 * issue's changed copy has them set, and attachments are grouped by file type id into four arrays.
 * The no-argument constructor leaves every field unset, so a subclass can fill only what it needs.
 * The file grouping reads each file's row state: an existing attachment is sent by id with its
 * description, while one waiting to be uploaded is sent by uuid, name and location.
 */
package ru.gs.geotasks.rest.send;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.RowState;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JFileInfo;

public class CreateTask {
    long circleId;
    String text;
    Long typeId;
    Long priorityId;
    Long assignedUserId;
    Long customerId;
    String customerPhone;
    CreatePoint point;
    String assignedDateFrom;
    String assignedDateTo;
    String mainPhotoUuId;
    Object[] photos;
    Object[] videos;
    Object[] sounds;
    Object[] files;
    Map<String, JCustomFieldData> customFields;

    public CreateTask() {
    }

    public CreateTask(EditableIssue issue) throws JSONException {
        // An issue with no original has never been saved, and this decides below whether a missing
        // text becomes a placeholder.
        boolean isCreated = issue.getOriginal() == null;

        circleId = issue.getCircleId();
        // For a new issue without text, "-" is sent instead of null; for an existing issue a null
        // text stays null.
        text = (issue.getChanged().getText() == null) && isCreated ? "-" : issue.getChanged().getText();
        // Each optional field is set only when the changed copy holds it, otherwise it stays null;
        // the id itself is then read through the issue's own getter rather than from the changed
        // copy.
        if (issue.getChanged().getType() != null)
            typeId = issue.getType().id;
        if (issue.getChanged().getPriority() != null)
            priorityId = issue.getPriority().id;
        if (issue.getChanged().getAssignedUser() != null)
            assignedUserId = issue.getAssignedUser().getId();
        if (issue.getChanged().getCustomer() != null)
            customerId = issue.getCustomer().getId();
        if (issue.getChanged().getCustomerPhone() != null)
            customerPhone = issue.getCustomerPhone();
        if (issue.getChanged().getPoint() != null)
            point = new CreatePoint(issue.getPoint());
        if (issue.getChanged().getAssignedDateFrom() != null)
            assignedDateFrom = String.valueOf(issue.getChanged().getAssignedDateFrom());
        if (issue.getChanged().getAssignedDateTo() != null)
            assignedDateTo = String.valueOf(issue.getChanged().getAssignedDateTo());

        mainPhotoUuId = issue.getMainPhotoUuid();

        // file type ids: 1 - photo, 3 - video, 4 - sound, 2 - other file
        photos = collectFiles(1, issue);
        videos = collectFiles(3, issue);
        sounds = collectFiles(4, issue);
        files = collectFiles(2, issue);

        customFields = issue.getChanged().getCustomFields();

    }

    /**
     * Walks all files of the issue and keeps those whose file type id equals type; files in any
     * row state other than the two below are skipped.
     */
    protected Object[] collectFiles(int type, EditableIssue issue) {
        Object[] result = null;
        List<FileInstance> files = new ArrayList<>();
        for (JFileInfo file : issue.getFiles()) {
            if (file.getFileType().getId() == type) {
                // Already stored file: sent only by id and description, with uuid, name and
                // location left null.
                if (file.rowStateOrdinal == RowState.NORMAL.ordinal()) {
                    files.add(new FileInstance(file.getId(), null, null, file.getDescription(), null));
                }
                // File not yet uploaded: sent by uuid, name and location, with a description made
                // of the app's sent-from text followed by the package name.
                if (file.rowStateOrdinal == RowState.NEED_SEND.ordinal()) {
                    files.add(new FileInstance(null, file.fileUuid, file.getName(),
                            MyApp.getInstance().getString(R.string.sent_from) + MyApp.getInstance().getPackageName(),
                            file.getGeom()));
                }
            }
        }
        // When nothing matched, the result is null rather than an empty array.
        if (!files.isEmpty()) result = files.toArray();
        return result;
    }


}
