/*
 * Organization catalog entry tied to a map extent, which it can load by id and open as a map
 * screen. Saving writes the extent first, then reuses the local key of a stored organization with
 * the same id.
 */
package ru.gs.geotasks.tables;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.orm.SugarRecord;

import java.util.List;

import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.user.UserOrgMap;

public class JOrganization extends SugarRecord<JOrganization> implements ICatalogItem {

    public long id;
    public String name;
    public JMapExtent mapExtent;
    public long mapExtentId;


    /**
     * Uses the in-memory extent only when its bounds are loaded. Otherwise it queries by
     * mapExtentId, where 0 means none, and returns null when no row matches.
     */
    public JMapExtent getMapExtent(){
        JMapExtent extent = null;
        if (mapExtent != null && mapExtent.extent != null){
            extent = mapExtent;
        } else if (mapExtentId != 0) {
            List<JMapExtent> extents = JMapExtent.find(JMapExtent.class, "id = ?", new String[]{String.valueOf(mapExtentId)}, null, null, "1");
            for (JMapExtent mapExtent : extents)
                extent = mapExtent;
        }
        return extent;
    }

    @Override
    public void save(){
        // The extent is saved before the organization row.
        if (mapExtent != null)
           mapExtent.save();
        if (getDbId() == null) {
            JOrganization org = getOrganizationById(id);
            if (org != null) {
                setDbId(org.getDbId());
            }
        }
        super.save();
    }

    /**
     * Returns the matching organization, or null when none is stored.
     */
    public static JOrganization getOrganizationById(Long id){
        List<JOrganization> orgs = find(JOrganization.class, "id = ?", new String[]{String.valueOf(id)}, null, null, "1");
        JOrganization organization = null;
        for (JOrganization org : orgs) {
            organization = org;
        }
        return organization;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * Passes two corners as LatLng extras, with y as latitude and x as longitude: the first is
     * (y1, x1) and the second is (y2, x2). mapExtent and its bounds must already be loaded.
     */
    public void openMapWithLocation(Context context) {
        Intent intent = new Intent(context, UserOrgMap.class);
        LatLng position = new LatLng(mapExtent.extent.y1, mapExtent.extent.x1);
        LatLng secondPoint = new LatLng(mapExtent.extent.y2, mapExtent.extent.x2);
        intent.putExtra("first_point", position);
        intent.putExtra("second_point", secondPoint);
        context.startActivity(intent);
    }
}
