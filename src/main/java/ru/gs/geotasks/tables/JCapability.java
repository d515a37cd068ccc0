/*
 * Stores a named capability with a default value; save looks up a stored row with the same server
 * id and takes its DB_ID, so repeated saves update one row.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class JCapability extends SugarRecord<JCapability> {
    public long id;
    public String name;
    public Boolean defaultValue;

    public void save() {
        if (getDbId() == null) {
            List<JCapability> jRoles = JCapability.find(JCapability.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JCapability jRole : jRoles) {
                setDbId(jRole.getDbId());
            }
        }
        super.save();
    }

    /**
     * Saves each item in list order through the upserting save.
     */
    public static void saveList(List<JCapability> jRoles) {
        for (JCapability jRole : jRoles) {
            jRole.save();
        }
    }
}
