/*
 * Stores custom field definitions per circle, with format, length limits, a required flag, order
 * and open-typed values such as possible values and regexp. Reads are scoped to a circle:
 * getCustomFieldsByCircle uses the filter clause built by CircledItemsFilterManager, and
 * getFieldByTranslit uses the current circle id from MyApp. save upserts by server id.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.utils.CircledItemsFilterManager;

public class JCustomField extends SugarRecord<JCustomField> implements CircledItemsFilterManager.CircledItem {
    private String format, groupName, name, translit;
    /**
     * These values are typed as Object, so callers must check their runtime type before use.
     */
    private Object defaultValue, possibleValues, regexp, types;
    private boolean deleted, isRequired, visible, isForAll;
    private long id, circleId;
    private int order, minLength, maxLength;


    public static List<JCustomField> getCustomFieldsByCircle(){
        String whereStatement = CircledItemsFilterManager.addWhereClauseWithCircleId();
        return JCustomField.find(JCustomField.class, whereStatement);
    }

    public static JCustomField getFieldByTranslit(String translitName){
        String whereStatement = "TRANSLIT = ? AND CIRCLE_ID = ?";
        List<JCustomField> list = JCustomField.find(JCustomField.class, whereStatement, translitName, String.valueOf(MyApp.getCurrentCircleId()));
        // Returns the first matching row, or null when the current circle has no field with that
        // translit.
        if (!list.isEmpty())
            return list.iterator().next();
        return null;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void save() {
        if (getDbId() == null) {
            // The id is placed into the where clause directly. The lowest DB_ID with that id is
            // reused, so saving updates that row.
            List<JCustomField> jCustomFields = JCustomField.find(JCustomField.class, "id = " + id, null, null, "DB_ID", "1");
            for (JCustomField jCustomField : jCustomFields) {
                setDbId(jCustomField.getDbId());
            }
        }
        super.save();
    }

    @Override
    public List<Long> getCirclesIds() {
        List<Long> circlesId = new LinkedList<>();
        circlesId.add(circleId);
        return circlesId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTranslit(){
        return translit;
    }

    public String getFormat() {
        return format;
    }

    public String getGroupName() {
        return groupName;
    }

    public Object getPossibleValues(){
        return possibleValues;
    }

    public Object getRegexp(){
        return regexp;
    }

    public int getMinLength(){
        return minLength;
    }

    public int getMaxLength(){
        return maxLength;
    }

    public boolean isRequired(){
        return isRequired;
    }

    public Object getDefaultValue(){
        return defaultValue;
    }

    public boolean isVisible(){
        return visible;
    }

    public boolean isForAll(){
        return isForAll;
    }

    public int getOrder(){
        return order;
    }

    public Object getTypes(){
        return types;
    }
}
