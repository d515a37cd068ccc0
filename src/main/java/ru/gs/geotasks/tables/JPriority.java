/*
 * Priority catalog entry whose circle links are kept as separate CatalogCircleData rows. Loading
 * by id fills those links. Saving writes the priority first, then each link tagged with the
 * priority's key and the PRIORITY type.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.issue.CatalogCircleDataType;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.utils.CircledItemsFilterManager;

public class JPriority extends SugarRecord<JPriority> implements ICatalogItem, CircledItemsFilterManager.CircledItem {

    public long id;
    public String name;
    public boolean isDefault;
    /**
     * Not a column: it is filled by initializeCirclesData and written by save as separate rows.
     */
    @Ignore
    public List<CatalogCircleData> circles;

    public static JPriority getPriorityById(Long id){
        List<JPriority> priorities = find(JPriority.class, "id = " + id, null, null, null, "1");
        JPriority priority = null;
        for (JPriority p : priorities){
            priority = p;
        }
        if (priority != null)
            priority.initializeCirclesData();
        // The circle links are loaded only after a row is found, since they depend on its local
        // key.
        return priority;
    }

    @Override
    public void save(){
        if (getDbId() == null) {
            List<JPriority> priorities = (List<JPriority>) find(JPriority.class, "id = " + id, null, null, "DB_ID", "1");
            for (JPriority priority : priorities) {
                setDbId(priority.getDbId());
            }
        }
        // The priority row is saved first so that getDbId holds the key the circle rows point to.
        super.save();
        if (circles != null) {
            for (CatalogCircleData circleData : circles) {
                circleData.setParentMessageDbId(getDbId(), CatalogCircleDataType.PRIORITY);
                circleData.save();
            }
        }
    }

    public void initializeCirclesData(){
        // Reads the links whose parent is this row's local key under the PRIORITY type, so the key
        // must already be set by a load or a save.
        circles = CatalogCircleData.getCatalogCircleDataByParentDdId(getDbId(), CatalogCircleDataType.PRIORITY);
    }

    public static void saveList(List<JPriority> priorities){
        for (JPriority priority : priorities){
            priority.save();
        }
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

    @Override
    public List<Long> getCirclesIds() {
        List<Long> circleIdsList = new LinkedList<>();
        // Requires circles to be loaded; the result holds one circle id per link, in list order.
        for (CatalogCircleData circleData : circles){
            circleIdsList.add(circleData.getCircleId());
        }
        return circleIdsList;
    }
}
