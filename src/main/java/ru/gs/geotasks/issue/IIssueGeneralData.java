package ru.gs.geotasks.issue;

import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;

/**
 * Read access to issue fields shared by downloaded data, local changes and their combination.
 */
public interface IIssueGeneralData {

    /**
     * Online id, or database id for a local draft.
     */
    long getIssueId();
    String getText();
    Long getMainPhotoId();
    Long getCreateDate();
    Long getUpdateDate();

    JIssuePoint getPoint();
    JUser getUser();
    JCircle getCircle(); //исключительно для ознакомительного просмотра заявки
    long getCircleId(); //предпочтительно для непосредственной работы
    //(заявки создавать в каунтере), для каждой заявки хранит идентификатор каунтера в котором
    //она находится
    JCustomer getCustomer(); //частное лицо
    String getCustomerPhone();
    Long getAssignedDateFrom(); //планируемая дата выполнения от
    Long getAssignedDateTo(); //планируемая дата выполнения до
    JType getType();
    JPriority getPriority();
    JUser getAssignedUser(); //исполнитель работ
    JStatus getStatus();
    String getMainPhotoUuid();

    Map<String, JCustomFieldData> getCustomFields() throws JSONException;

    String getCustomFieldsJsonString();

    //для сохранения в базу
    void saveToDb();

}
