/*
 * Declares the write side of issue data: one setter per editable field plus deleteChangedData.
 * ChangedData writes values straight into its local record. EditableIssue stores only the values
 * that differ from the downloaded original.
 */
package ru.gs.geotasks.issue;

import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;

public interface IIssueDataEditor extends IIssueData {

    void setPointAddress(String address);

    void setUser(JUser user);

    void setCircleId(Long circleId);

    void setPriorityId(Long priorityId);

    void setCustomer(JCustomer customer);

    void setCustomerPhone(String customerPhone);

    void setAssignedDateFrom(Long dateFrom);

    void setAssignedDateTo(Long dateTo);

    void setPoint(JIssuePoint point);

    void setType(JType type);

    void setAssignedUser(JUser assignedUser);

    void setText(String text);

    void setStatusId(Long statusId);

    void setMainPhoto(JFileInfo file);

    void setMainPhotoUuid(String uuid);

    void setCustomFields(Map<String, JCustomFieldData> elements) throws JSONException;

    void deleteChangedData();
}
