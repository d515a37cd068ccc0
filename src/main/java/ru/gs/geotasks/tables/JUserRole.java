/*
 * Stores user roles keyed by server id; save adopts the row key of a stored role with the same id,
 * so saveList updates known roles and inserts only new ones.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class JUserRole extends SugarRecord<JUserRole> {
    public long id;
    public String name;

    public String getName(){
        return name;
    }
    @Override
    public void save() {
        if (getDbId() == null) {
            List<JUserRole> prevRoles = find(JUserRole.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JUserRole role: prevRoles) {
                setDbId(role.getDbId());
            }
        }
        super.save();
    }

    public static void saveList(List<JUserRole> roleList) {
        for (JUserRole role: roleList) {
            role.save();
        }
    }
}
