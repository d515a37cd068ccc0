/*
 * Combines the downloaded issue state (OriginalData, present only for existing issues) with local
 * edits (ChangedData) behind one editor interface, and also serves as a map cluster item. Most
 * getters return the changed value when one is set and fall back to the original. Most setters
 * store a value in changedData only when it differs from the original, and store null otherwise,
 * so changedData keeps just the difference. For a new issue there is no original, and every value
 * goes to changedData. loadGeneralData must run before the other calls. User, circle, circle id,
 * issue id and dates are read from the original whenever it exists.
 */
package ru.gs.geotasks.issue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.map.OwnClusterItem;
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

public class EditableIssue implements IIssueDataEditor, OwnClusterItem {
    //класс для агрегирования OriginalData и ChangedData
    public boolean isCompletelyDownloaded = false;  //закончена ли полная загрузка
    public boolean issueReasonablyForWork = false;

    /**
     * Null exactly when the issue is new; the originalData == null checks below mean "new issue".
     */
    private OriginalData originalData;
    private ChangedData changedData;

    /**
     * For a new issue, issueId is passed as the draft's database id. EditableIssue(true, 7) loads
     * draft 7, while 0 makes ChangedData create a fresh CREATE draft. For an existing issue,
     * ChangedData finds or creates its UPDATE record.
     */
    public EditableIssue(boolean isNew, long issueId) {
        if (!isNew) {
            originalData = new OriginalData(issueId);
            changedData = new ChangedData(issueId, 0);
        } else {
            changedData = new ChangedData(0, issueId);
        }
    }

    public OriginalData getOriginal() {
        return originalData;
    }

    public ChangedData getChanged() {
        return changedData;
    }

    /**
     * Original files come first, minus any whose id matches a file marked NEED_DELETE, followed by
     * the files marked NEED_SEND. Example: originals A(1), B(2), with B marked for deletion and C
     * marked to send, gives [A, C].
     */
    @Override
    public List<JFileInfo> getFiles() {
        List<JFileInfo> result = new ArrayList<>();
        if (originalData != null && !originalData.getFiles().isEmpty()) {
            for (JFileInfo fileConst : originalData.getFiles()) {
                boolean needAdd = true;
                for (JFileInfo fileUpd : changedData.getFilesForDelete())
                    if (fileConst.getId().equals(fileUpd.getId())) {
                        needAdd = false;
                        break;
                    }
                if (needAdd) result.add(fileConst);
            }
        }
        result.addAll(changedData.getFilesForSend());
        return result;
    }

    @Override
    public void loadGeneralData(boolean useOnlineSource) {
        if (originalData != null) originalData.loadGeneralData(useOnlineSource);
        changedData.loadGeneralData(useOnlineSource);
    }

    public void addFile(JFileInfo file) {
        changedData.addFile(file);
    }

    public List<JFileInfo> getFilesForSend() {
        return changedData.getFilesForSend();
    }

    public List<JFileInfo> getFilesForDelete() {
        return changedData.getFilesForDelete();
    }

    //OwnClusterItem
    @Override
    public LatLng getPosition() {
        return getPoint()==null ? null : getPoint().getLatLng();
    }

    @Override
    public void setPosition(LatLng latLng) {
        setPoint(new JIssuePoint(latLng, null));
    }
    //end OwnClusterItem

    @Override
    public JIssuePoint getPoint() {
        // The changed point wins for a new issue or when one is set; otherwise the original point
        // is used.
        return originalData == null || changedData.getPoint() != null ? changedData.getPoint() : originalData.getPoint();
    }

    @Override
    public void setPoint(JIssuePoint point) {
        // For an existing issue, the point counts as unchanged only if the coordinates are equal
        // and the addresses are both null or equal. An original address with a null new address
        // counts as a change.
        if (point == null) {
            changedData.setPoint(null);
        } else if (originalData == null) { //если это новая заявка то все сохраняем
            changedData.setPoint(point);
        } else { // иначе сравниваем координаты и адреса
            if (originalData.getPoint().getLatLng().equals(point.getLatLng())
                    && (originalData.getPoint().address == null && point.address == null
                    || originalData.getPoint().address != null && originalData.getPoint().address.equals(point.address)))
                changedData.setPoint(null);
            else changedData.setPoint(point);
        }
    }

    @Override
    public void setPointAddress(String address) {
        changedData.setPointAddress(address);
    }

    @Override
    public JUser getUser() {
        return originalData == null ? changedData.getUser() : originalData.getUser();
    }

    @Override
    public void setUser(JUser user) {
        //изменение сохраняется, только если заявка скачана и пользователь отличен от скачанного
        if (originalData == null || originalData.getUser().getId() == user.getId()) changedData.setUser(null);
        else changedData.setUser(user);
    }

    @Override
    public JCircle getCircle() {
        return originalData == null ? changedData.getCircle() : originalData.getCircle();
    }

    @Override
    public long getCircleId() {
        return originalData == null ? changedData.getCircleId() : originalData.getCircleId();
    }

    @Override
    public void setCircleId(Long circleId) {
        changedData.setCircleId(circleId);
    }

    @Override
    public void setPriorityId(Long priorityId) {
        // Null, or the original priority's id, clears the change; for a new issue any non-null id
        // is stored.
        if (priorityId == null || originalData != null && priorityId.equals(originalData.getPriority().getId())) changedData.setPriorityId(null);
        else changedData.setPriorityId(priorityId);
    }

    @Override
    public JCustomer getCustomer() {
        return originalData != null && changedData.getCustomer() == null ? originalData.getCustomer() : changedData.getCustomer();
    }

    @Override
    public void setCustomer(JCustomer customer) {
        // Null while an original customer exists stores null, so getCustomer falls back to the
        // original customer.
        if (originalData == null || originalData.getCustomer() == null
                || (customer != null && originalData.getCustomer().getId() != customer.getId())) {
            changedData.setCustomer(customer);
        } else changedData.setCustomer(null);
    }

    @Override
    public String getCustomerPhone() {
        return originalData != null && changedData.getCustomerPhone() == null ? originalData.getCustomerPhone() : changedData.getCustomerPhone();
    }

    @Override
    public void setCustomerPhone(String customerPhone) {
        // If the original phone is null, the given value is stored as is, null included.
        if (originalData == null || originalData.getCustomerPhone() == null || !originalData.getCustomerPhone().equals(customerPhone))
            changedData.setCustomerPhone(customerPhone);
        else changedData.setCustomerPhone(null);
    }

    @Override
    public Long getAssignedDateFrom() {
        return originalData != null && changedData.getAssignedDateFrom() == null ? originalData.getAssignedDateFrom() : changedData.getAssignedDateFrom();
    }

    @Override
    public void setAssignedDateFrom(Long dateFrom) {
        // For an existing issue, an equal non-null date clears the change and null is stored as
        // null. Example: with an original of 1000, setting 1000 stores null and setting 2000
        // stores 2000.
        if (originalData == null || !(dateFrom != null && dateFrom.equals(originalData.getAssignedDateFrom())))
            changedData.setAssignedDateFrom(dateFrom);
        else changedData.setAssignedDateFrom(null);
    }

    @Override
    public Long getAssignedDateTo() {
        return originalData != null && changedData.getAssignedDateTo() == null ? originalData.getAssignedDateTo() : changedData.getAssignedDateTo();
    }

    @Override
    public void setAssignedDateTo(Long dateTo) {
        if (originalData == null || !(dateTo != null && dateTo.equals(originalData.getAssignedDateTo())))
            changedData.setAssignedDateTo(dateTo);
        else changedData.setAssignedDateTo(null);
    }

    @Override
    public String toString() {
        // Once fully downloaded, this relies on getType being non-null.
        return isCompletelyDownloaded ? " #" + getIssueId() + " " + getType().getName() : super.toString();
    }

    @Override
    public long getIssueId() {
        return originalData != null ? originalData.getIssueId() : changedData.getIssueId();
    }

    @Override
    public String getText() {
        if (originalData != null && changedData.getText() == null) return originalData.getText();
        else return changedData.getText();
    }

    @Override
    public void setText(String text) {
        // For an existing issue whose original text is null, this throws NullPointerException.
        if (originalData == null || !originalData.getText().equals(text)) changedData.setText(text);
        else changedData.setText(null);
    }

    @Override
    public Long getMainPhotoId() {
        return originalData != null && changedData.getMainPhotoId() == null ? originalData.getMainPhotoId()
                : changedData.getMainPhotoId();
    }

    @Override
    public Long getCreateDate() {
        return originalData == null ? null : originalData.getCreateDate();
    }

    @Override
    public Long getUpdateDate() {
        return originalData == null ? null : originalData.getUpdateDate();
    }

    @Override
    public JType getType() {
        return originalData != null && changedData.getType() == null ? originalData.getType() : changedData.getType();
    }

    @Override
    public void setType(JType type) {
        // Null clears the change, as does a type whose id equals the original type's id.
        if (type == null || (originalData != null && type.getId() == originalData.getType().getId())) changedData.setType(null);
        else changedData.setType(type);
    }

    @Override
    public JPriority getPriority() {
        return originalData != null && changedData.getPriority() == null ? originalData.getPriority() : changedData.getPriority();
    }

    @Override
    public JUser getAssignedUser() {
        return originalData != null && changedData.getAssignedUser() == null ? originalData.getAssignedUser()
                : changedData.getAssignedUser();
    }

    @Override
    public void setAssignedUser(JUser assignedUser) {
        // For an existing issue with a non-null argument, the original assigned user must be
        // non-null.
        if (assignedUser == null || (originalData != null && assignedUser.getId() == originalData.getAssignedUser().getId()))
            changedData.setAssignedUser(null);
        else changedData.setAssignedUser(assignedUser);
    }

    @Override
    public void setStatusId(Long statusId) {
        // Compared as a primitive long with the original status id.
        if(statusId == null || (originalData != null && statusId.longValue() == originalData.getStatus().id)){
            changedData.setStatusId(null);
        }else  changedData.setStatusId(statusId);
    }

    @Override
    public void setMainPhoto(JFileInfo file) {
        // A match with the original main photo passes null on, which clears the changed
        // mainPhotoId and every local isMainPhoto flag, so getMainPhotoId falls back to the
        // original.
        if(originalData != null && file != null && file.getId().equals(originalData.getMainPhotoId())){
            changedData.setMainPhoto(null);
        }else changedData.setMainPhoto(file);
    }

    @Override
    public JStatus getStatus() {
        return originalData != null && changedData.getStatus() == null ? originalData.getStatus() : changedData.getStatus();
    }

    @Override
    public String getMainPhotoUuid() {
        // Read only from changedData, even when an original exists.
        return changedData.getMainPhotoUuid();
    }

    @Override
    public void setMainPhotoUuid(String uuid) {
        changedData.setMainPhotoUuid(uuid);
    }

    @Override
    public Map<String, JCustomFieldData> getCustomFields() throws JSONException {
        // changedData.getCustomFields is evaluated twice when it is non-null.
        return originalData != null && changedData.getCustomFields() == null ? originalData.getCustomFields() : changedData.getCustomFields();
    }

    @Override
    public void setCustomFields(Map<String, JCustomFieldData> elements) throws JSONException {
        // Equality is judged by JIssue.areCustomFieldsEquals; an equal map stores null.
        if(originalData != null && JIssue.areCustomFieldsEquals(originalData.getCustomFields(), elements)){
            changedData.setCustomFields(null);
        } else {
            changedData.setCustomFields(elements);
        }
    }


    @Override
    public void deleteChangedData(){
        changedData.deleteChangedData();
    }

    @Override
    public String getCustomFieldsJsonString() {
        return originalData != null && changedData.getCustomFieldsJsonString() == null ? originalData.getCustomFieldsJsonString() :
                changedData.getCustomFieldsJsonString();
    }

    @Override
    public void saveToDb() {
        // Only local changes are written; the original data is left untouched.
        changedData.saveToDb();
    }
}
