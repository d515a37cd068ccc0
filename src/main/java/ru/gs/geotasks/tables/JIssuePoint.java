/*
 * Stores a point that may carry a server id, building it from a position, an address and an
 * optional radius through the base class. Saving updates the stored point with the same server id
 * instead of adding a second row.
 */
package ru.gs.geotasks.tables;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;

import java.util.List;

public class JIssuePoint extends BasePoint {


    @Expose
    public Long id;

    public JIssuePoint(){}

    public JIssuePoint(long id, LatLng latLng, String address) {
        super(latLng, address);
        this.id = id;
    }

    /**
     * The radius is unboxed here, so a null Integer throws NullPointerException.
     */
    public JIssuePoint(LatLng latLng, String address, Integer radius) {
        super(latLng, address, radius.intValue());
    }

    public JIssuePoint(long id, LatLng latLng, String address, int radius) {
        super(latLng, address, radius);
        this.id = id;
    }

    public JIssuePoint(LatLng latLng, String address) {
        super(latLng, address);
    }

    public JIssuePoint(BasePoint point) {
        super(point);
    }

    @Override
    public void save(){
        // The lookup runs only when the object has no local key but does have a server id; the
        // matching row, if one exists, lends its key.
        if (getDbId() == null && id != null) {
            List<JIssuePoint> issuePoints = (List<JIssuePoint>) find(JIssuePoint.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JIssuePoint issuePoint : issuePoints) {
                setDbId(issuePoint.getDbId());
            }
        }
        // The geometry is written before the point itself.
        if (geom != null)
            geom.save();
        super.save();
    }

}
