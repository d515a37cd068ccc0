/*
 * Stores a user's photo reference, with id as the server identifier; save reuses the row key of a
 * stored photo with the same id, so repeated saves update one row.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class JUserPhotoData extends SugarRecord<JUser> {
    public long id;
    public String name;

    public JUserPhotoData() {
    }

    public JUserPhotoData(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void save() {
        if (getDbId() == null) {
            // Bound-parameter lookup, ordered by DB_ID and limited to one row.
            List<JUserPhotoData> userPhotoList = find(JUserPhotoData.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JUserPhotoData data : userPhotoList) {
                setDbId(data.getDbId());
            }
        }
        super.save();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
