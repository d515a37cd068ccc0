/*
 * Named map rectangle with a nested bounds record. Saving matches an existing row by id and writes
 * the bounds before the parent.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class JMapExtent extends SugarRecord<JMapExtent> {

    public long id;
    public String name;
    public Extent extent;

    @Override
    public void save(){
        if (getDbId() == null) {
            List<JMapExtent> extents = (List<JMapExtent>) find(JMapExtent.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JMapExtent mapExtent : extents) {
                setDbId(mapExtent.getDbId());
                // The stored extent's bounds key is handed to the new bounds too, so that row is
                // rewritten rather than duplicated.
                if (extent != null && mapExtent.extent != null)
                    extent.setDbId(mapExtent.extent.getDbId());
            }
        }
        if (extent != null)
            extent.save();
        super.save();
    }

    public static class Extent extends SugarRecord<Extent> {
        public double x1;
        public double x2;
        public double y1;
        public double y2;
    }
}
