/*
 * Keeps a locally editable copy of an issue, a JIssue record tagged with a row mission (CREATE or
 * UPDATE), plus a list of attached file records. loadGeneralData must be called first: it runs
 * initialize, which picks or creates the record. Until then issue and files are null, and every
 * accessor that touches them fails with NullPointerException. Most getters and setters read or
 * write the record's fields directly, and nothing is stored until saveToDb. deleteChangedData
 * removes the record, the file records and the files on disk, and marks the object as no longer
 * actual.
 */
package ru.gs.geotasks.issue;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;

public class ChangedData implements IIssueDataEditor {

    /**
     * Shared by every accessor below; null until initialize runs.
     */
    JIssue issue; //NOTE: issue может содержать определенные параметры, пока не задана модель
    //обновления (CREATE или UPDATE), а после ее задания лучше использовать только соответствующие поля
    //(например не использовать rowStateOrdinal для задания состояния для UPDATE и аналогично idOnline для CREATE)
    List<JFileInfo> files;

    /**
     * Only stores the ids; the record is chosen later in initialize, where a nonzero draftId takes
     * priority over issueId.
     */
    public ChangedData(long issueId, long draftId) {
        this.issueId = issueId;
        this.draftId = draftId;
    }

    private long issueId;
    private long draftId;
    String mainPhotoUuid;
    /**
     * Starts true and becomes false only in deleteChangedData, and only if a record had been
     * loaded.
     */
    boolean isActual = true;

    /**
     * Three cases. A nonzero draftId loads the record with that database id. With draftId 0 and
     * issueId nonzero, it loads the UPDATE record of that issue, or creates and saves an empty one
     * in the current circle. With both 0, it saves a fresh CREATE draft. Example: new
     * ChangedData(42, 0) looks up the UPDATE record for issue 42.
     */
    protected void initialize() {
        if (draftId == 0) {
            Log.e("ME", "draftId == 0");
            if (issueId != 0) { //issueId задан, значит берем изменения существующей заявки
                Log.e("ME", "issueId != 0");

                issue = JIssue.getIssueFromDb(issueId, RowMission.UPDATE.ordinal());
                if (issue == null) {
                    Log.e("ME", "issue == null");
                    issue = new JIssue(RowMission.UPDATE.ordinal());
                    issue.id = issueId;
                    issue.circleId = MyApp.getCurrentCircleId();
                    issue.save(); //если запись не найдена то создаем
                }

                Log.e("ME", String.valueOf(issue.getDbId()));

            } else { //если issueId = 0, то создаем новый черновик
                Log.e("ME", "issueId == 0");
                issue = new JIssue(RowMission.CREATE.ordinal()); //CREATE
                issue.circleId = MyApp.getCurrentCircleId();

                // getIssueId returns the database id for CREATE records, so the draft is saved
                // here before any caller asks for it.
                issue.save();
            }
        } else {
            Log.e("ME", "draftId != 0");
            issue = JIssue.findById(JIssue.class, draftId);
        }

        // Always reset to an empty list, so files added before a repeated initialize are dropped
        // and none are read back from the database.
        files = new ArrayList<>();
    }

    @Override
    public List<JFileInfo> getFiles() {
        return files;
    }

    /**
     * Filters by row state; files in any other state show up in neither this list nor
     * getFilesForSend.
     */
    public List<JFileInfo> getFilesForDelete() {
        List<JFileInfo> result = new ArrayList<>();
        for (JFileInfo file : files)
            if (file.rowStateOrdinal == RowState.NEED_DELETE.ordinal()) result.add(file);
        return result;
    }

    public List<JFileInfo> getFilesForSend() {
        List<JFileInfo> result = new ArrayList<>();
        for (JFileInfo file : files)
            if (file.rowStateOrdinal == RowState.NEED_SEND.ordinal()) result.add(file);
        return result;
    }

    @Override
    public void loadGeneralData(boolean useOnlineSource) {
        initialize();
    }

    @Override
    public long getIssueId() {
        // A CREATE draft is identified by its local database id. An UPDATE record carries the
        // issue's own id in issue.id, set in initialize.
        if (issue.rowMissionOrdinal == RowMission.CREATE.ordinal()) { // если создание то идет отдельное значение
            return issue.getDbId();
        } else {
            return issue.id;
        }
    }

    @Override
    public String getText() {
        return issue.text;
    }

    @Override
    public void setText(String text) {
        issue.text = text;
    }

    @Override
    public Long getMainPhotoId() {
        return issue.mainPhotoId;
    }

    /**
     * Changed data carries no dates; both date getters here return null.
     */
    @Override
    public Long getCreateDate() {
        return null;
    }

    @Override
    public Long getUpdateDate() {
        return null;
    }

    @Override
    public JIssuePoint getPoint() {
        return issue.point;
    }

    @Override
    public void setPoint(JIssuePoint point) {
        issue.point = point;
    }

    @Override
    public JUser getUser() {
        return issue.user;
    }

    @Override
    public void setUser(JUser user) {
        issue.user = user;
    }

    /**
     * Looks the circle up from the stored id on each call; setCircleId only changes the id.
     */
    @Override
    public JCircle getCircle() {
        return JCircle.getCircleById(issue.circleId);
    }

    @Override
    public long getCircleId() {
        return issue.circleId;
    }

    @Override
    public void setCircleId(Long circleId) {
        issue.circleId = circleId;
    }

    @Override
    public JCustomer getCustomer() {
        return issue.customer;
    }

    @Override
    public void setCustomer(JCustomer customer) {
        issue.customer = customer;
    }

    @Override
    public String getCustomerPhone() {
        return issue.customerPhone;
    }

    @Override
    public void setCustomerPhone(String customerPhone) {
        issue.customerPhone = customerPhone;
    }

    @Override
    public Long getAssignedDateFrom() {
        return issue.assignedDateFrom;
    }

    @Override
    public void setAssignedDateFrom(Long dateFrom) {
        issue.assignedDateFrom = dateFrom;
    }

    @Override
    public Long getAssignedDateTo() {
        return issue.assignedDateTo;
    }

    @Override
    public void setAssignedDateTo(Long dateTo) {
        issue.assignedDateTo = dateTo;
    }

    @Override
    public JType getType() {
        return issue.type;
    }

    @Override
    public void setType(JType type) {
        issue.type = type;
    }

    /**
     * Resolved from priorityId on every call, since setPriorityId stores only the id.
     */
    @Override
    public JPriority getPriority() {
        return JPriority.getPriorityById(issue.priorityId);
    }

    @Override
    public JUser getAssignedUser() {
        return issue.assignedUser;
    }

    @Override
    public void setAssignedUser(JUser assignedUser) {
        issue.assignedUser = assignedUser;
    }

    @Override
    public JStatus getStatus() {
        return JStatus.getStatusById(issue.statusId);
    }

    /**
     * Kept on this object only; saveToDb writes the record and the files, and this value is part
     * of neither.
     */
    @Override
    public String getMainPhotoUuid() {
        return mainPhotoUuid;
    }

    @Override
    public void setMainPhotoUuid(String uuid) {
        mainPhotoUuid = uuid;
    }

    @Override
    public Map<String, JCustomFieldData> getCustomFields() throws JSONException {
        return issue.getCustomFields();
    }

    @Override
    public void setCustomFields(Map<String, JCustomFieldData> elements) throws JSONException {
        issue.setCustomFields(elements);
    }

    @Override
    public String getCustomFieldsJsonString(){
        return issue.getCustomFieldsJsonString();
    }

    /**
     * Saves the issue record first, then each file in list order.
     */
    @Override
    public void saveToDb() {
        issue.save();
        for(JFileInfo file: files) file.save();
    }

    @Override
    public void setPriorityId(Long priorityId) {
        issue.priorityId = priorityId;
    }

    @Override
    public void setStatusId(Long statusId) {
        issue.statusId = statusId;
    }

    /**
     * A file with an id sets mainPhotoId and leaves the local isMainPhoto flags as they were. A
     * null file, or one without an id, clears mainPhotoId and flags only the local file equal to
     * the argument. With null, every flag ends up false.
     */
    @Override
    public void setMainPhoto(JFileInfo file) {
        if (file == null || file.getId() == null) { //если файл не задан или у него нет id, отмечаем главное фото среди локальных файлов
            issue.mainPhotoId = null;
            for (JFileInfo f : files) {
                f.isMainPhoto = f.equals(file);
            }
        } else { //если у файла есть id, главное фото задается по id
            issue.mainPhotoId = file.getId();
        }
    }

    @Override
    public void setPointAddress(String address) {
        // Requires issue.point to be set; with no point this throws NullPointerException.
        issue.point.address = address;
    }

    /**
     * Toggles membership by equals: adding the same file twice leaves the list as it was before
     * the first call.
     */
    public void addFile(JFileInfo file) {
        if (files.contains(file)) {
            files.remove(file);
        } else {
            files.add(file);
        }
    }

    /**
     * Does nothing before initialize. File records are deleted only if they have a database id,
     * but the file on disk is deleted for every entry. The issue field still refers to the deleted
     * record afterwards.
     */
    @Override
    public void deleteChangedData() {
        if(issue != null) {
            issue.delete();
            for (JFileInfo file : files) {
                if (file.getDbId() != null) {
                    file.delete();
                }
                File f = new File(file.getPath());
                f.delete();
            }
            files = new ArrayList<>();
            isActual = false;
        }
    }

    public boolean isActual(){
        return isActual;
    }
}
