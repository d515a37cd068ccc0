/*
 * Stores catalog types through Sugar ORM, where id is the server identifier and getDbId is the
 * local row key. Reads attach each type's circle memberships from CatalogCircleData, and list
 * reads pass through CircledItemsFilterManager. save maps the server id onto an existing row's key
 * so a known type is updated rather than inserted again. saveList saves a batch and marks every
 * other stored type as deleted.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.issue.CatalogCircleDataType;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.utils.CircledItemsFilterManager;

public class JType extends SugarRecord<JType> implements ICatalogItem, CircledItemsFilterManager.CircledItem {
	public long id;
	public String name;
	public Boolean isDefault;
    @Ignore
    public List<CatalogCircleData> circles;

    public static JType getTypeById(Long typeId)
	{
		JType result = null;
		// The query is limited to one row, so the loop keeps at most one match, and result stays
		// null when none exists.
		Iterator<JType> iterator = find(JType.class, "id = " + typeId, null, null, null, "1").iterator();
		while (iterator.hasNext()) {
			result = iterator.next();
		}
        if (result != null)
            result.initializeCirclesData();

        return result;
	}

    public static List<JType> getNotDeletedTypes() {
        List<JType> list = find(JType.class, "DELETED = 0");
        for (JType type: list)
            type.initializeCirclesData();

        return  (List<JType>) CircledItemsFilterManager.getFilteredItems(list);
    }
    /**
     * Saves each type, then sets DELETED = 1 on every row whose ID is outside the batch, so the
     * batch becomes the full set of live types.
     */
    public static void saveList(List<JType> types) {
        String ids = "";
        for (JType type: types) {
            ids+=", " + type.getId();
            type.save();
        }
        // Removes the leading separator: ids 3 and 7 build ", 3, 7", which becomes " 3, 7".
        ids = ids.replaceFirst(",", "");
        executeQuery("UPDATE J_TYPE SET DELETED = 1 WHERE ID NOT IN (" + ids + ")");
        }

    public void initializeCirclesData() {
        // Keyed by the local row key, so circles load only for a type that is already stored.
        circles = CatalogCircleData.getCatalogCircleDataByParentDdId(this.getDbId(), CatalogCircleDataType.TYPE);
    }

    @Override
    public String getName() {
		return name;
	}

    @Override
    public long getId() {
        return id;
   }
    public boolean deleted = false;

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void save() {
        // A type without a name is not written at all, and neither are its circles.
        if (name != null) {
            if (getDbId() == null) {
                Iterator<JType> iter = find(JType.class, "id = " +id, null,null, "DB_ID", "1").iterator();
                while (iter.hasNext()) {
                    JType type = iter.next();
                    setDbId(type.getDbId());
                }
            }
            super.save();
            // Circle records are written after super.save because each needs this row's key as its
            // parent.
            if (circles != null) {
                for (CatalogCircleData catalogCircleData: circles) {
                    catalogCircleData.setParentMessageDbId(this.getDbId(), CatalogCircleDataType.TYPE);
                    catalogCircleData.save();
                }
            }
        }
    }

    /**
     * Отдает список ids, кружков в которых расположен тип
     */
    @Override
    public List<Long> getCirclesIds() {
        List<Long> circlesIds = new LinkedList<>();
        for (CatalogCircleData circleData: circles)
            circlesIds.add(circleData.getCircleId());

        return  circlesIds;
    }
}
