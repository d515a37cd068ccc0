/*
 * Wraps a JIssue and its list of original files to serve the IIssueData getters. Most getters read
 * a field of the JIssue directly, while circle, priority and status are looked up by their stored
 * ids. When built from an id, the JIssue is filled by loadGeneralData, either from the server or
 * from the local database; when built from a JIssue, it is ready at once. IssueFilesLoadingManager
 * sets the file list through setFiles. saveToDb does nothing and getMainPhotoUuid always returns
 * null.
 */
package ru.gs.geotasks.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;

public class OriginalData implements IIssueData {

    JIssue issue;
    List<JFileInfo> files = new ArrayList<>();
    /**
     * Only the Long constructor sets it; after the JIssue constructor it stays 0, which
     * loadGeneralData would then query.
     */
    private long mIssueId;

    /**
     * The Long is unboxed, so a null id throws NullPointerException here.
     */
    public OriginalData(Long issueId) {
        mIssueId = issueId;
    }

    public OriginalData(JIssue issue) {
        this.issue = issue;
    }

    @Override
    public List<JFileInfo> getFiles() {
        return files;
    }

    @Override
    public long getIssueId() {
        // Reads issue.id, not mIssueId, so it needs the JIssue to be present, for example after
        // loadGeneralData.
        return issue.id;
    }

    @Override
    public String getText() {
        return issue.text;
    }

    @Override
    public Long getMainPhotoId() {
        return issue.id;
    }

    @Override
    public Long getCreateDate() {
        return issue.createDate;
    }

    @Override
    public Long getUpdateDate() {
        return issue.updateDate;
    }

    @Override
    public JIssuePoint getPoint() {
        return issue.point;
    }

    @Override
    public JUser getUser() {
        return issue.user;
    }

    @Override
    public JCircle getCircle() {
        return JCircle.getCircleById(issue.getCircleId());
    }

    @Override
    public long getCircleId() {
        return issue.getCircleId();
    }

    @Override
    public JCustomer getCustomer() {
        return issue.customer;
    }

    @Override
    public String getCustomerPhone() {
        return issue.customerPhone;
    }

    @Override
    public Long getAssignedDateFrom() {
        return issue.assignedDateFrom;
    }

    @Override
    public Long getAssignedDateTo() {
        return issue.assignedDateTo;
    }

    @Override
    public JType getType() {
        return issue.type;
    }

    @Override
    public JPriority getPriority() {
        return JPriority.getPriorityById(issue.priorityId);
    }

    @Override
    public JUser getAssignedUser() {
        return issue.assignedUser;
    }

    @Override
    public JStatus getStatus() {
        return JStatus.getStatusById(issue.statusId);
    }

    @Override
    public String getMainPhotoUuid() {
        return null;
    }

    @Override
    public Map<String, JCustomFieldData> getCustomFields() throws JSONException {
        return issue.getCustomFields();
    }

    @Override
    public String getCustomFieldsJsonString() {
        return issue.getCustomFieldsJsonString();
    }

    @Override
    public void loadGeneralData(boolean useOnlineSource) {
        if (useOnlineSource) {
            // The server copy is saved to the local database before use.
            issue = Rest.issues.getCurrentIssue(MyApp.getCurrentCircleId(), mIssueId);
            issue.save();
        } else {
            // IssueBaseDownloader treats a null issue after this call as issue_not_in_db.
            issue = JIssue.getIssueFromDb(mIssueId, RowMission.STORE.ordinal());
        }
    }

    public long getmIssueId() {
        return mIssueId;
    }

    public JIssue getIssue() {
        return issue;
    }

    public void setIssue(JIssue issue) {
        this.issue = issue;
    }

    public void setFiles(List<JFileInfo> files) {
        this.files = files;
    }

    @Override
    public void saveToDb() {
    }
}
