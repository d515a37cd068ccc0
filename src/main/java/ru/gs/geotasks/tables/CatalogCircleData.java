/*
 * A Sugar ORM row that links a circle id, at a position, to a parent row identified by its
 * database id plus an enum ordinal for the parent type. save makes a new object take over the
 * database id of an existing row with the same circle, parent id and type, so the save overwrites
 * that row instead of adding a duplicate. saveList saves each item through this check, and
 * getCatalogCircleDataByParentDdId loads all rows for one parent and type.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

import ru.gs.geotasks.issue.CatalogCircleDataType;

public class CatalogCircleData extends SugarRecord<CatalogCircleData> {

    public int position;
    public long circleId;
    public Long parentMessageDbId;
    public int parentTypeOrdinal;

    @Override
    public void save() {
        // Only unsaved objects are checked; the query is ordered by DB_ID with limit 1, so at most
        // the lowest matching id is adopted.
        if (getDbId() == null) {
            List<CatalogCircleData> existedRecords = find(CatalogCircleData.class,
                    "CIRCLE_ID = ? AND PARENT_MESSAGE_DB_ID = ? AND PARENT_TYPE_ORDINAL = ?",
                    new String [] {String.valueOf(circleId), String.valueOf(parentMessageDbId), String.valueOf(parentTypeOrdinal)},
                    null, "DB_ID", "1");
            for (CatalogCircleData catalogCircleData : existedRecords) {
                setDbId(catalogCircleData.getDbId());
            }

            //Чтобы защититься от дублирования, уже имеющуюся в базе запись с эквивалентным набором данных мы перезаписываем.
        }
        super.save();
    }

    public static void saveList(List<CatalogCircleData> catalogCircleDatas) {
        for (CatalogCircleData catalogCircleData : catalogCircleDatas) {
            catalogCircleData.save();
        }
    }

    public static List<CatalogCircleData> getCatalogCircleDataByParentDdId(long circlesCatalogDbId, CatalogCircleDataType catalogCircleDataType) {
        // Matches on the stored ordinal, so reordering the CatalogCircleDataType constants would
        // change which rows existing data points to.
        return find(CatalogCircleData.class, "PARENT_MESSAGE_DB_ID = ? AND PARENT_TYPE_ORDINAL = ?",
                String.valueOf(circlesCatalogDbId), String.valueOf(catalogCircleDataType.ordinal()));
    }

    public void setParentMessageDbId(Long parentMessageDbId, CatalogCircleDataType catalogCircleDataType) {
        // The id and the type ordinal are set together, so parent lookups always use a matching
        // pair.
        this.parentMessageDbId = parentMessageDbId;
        parentTypeOrdinal = catalogCircleDataType.ordinal();
    }


    public int getPosition() {
        return position;
    }

    public long getCircleId() {
        return circleId;
    }

}
