/*
 * Wraps the custom-field array from getCustomFieldsData; saveAll persists each entry and needs the
 * array non-null.
 */
package ru.gs.geotasks.rest.receive;

import ru.gs.geotasks.tables.JCustomField;

public class JCustomFieldsData {
    private JCustomField[] customFields;
    public void saveAll(){
        for(JCustomField field: customFields){
            field.save();
        }
    }

}
