/*
 * Sugar ORM record of a circle's link to a parent row, identified by its database id and a
 * UserCircleDataType, with the owner, role, admin flag and issue count. save turns an unsaved
 * object that matches a stored row into an update, so saveList can take freshly built objects
 * without adding duplicate rows.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class UserCircleData extends SugarRecord<UserCircleData>
{

    public long circleId;
    public long ownerId;
    public int issuesCount;
    public boolean admin;

    public long roleId;

    public Long parentMessageDbId;
    public int parentTypeOrdinal;

    /**
     * Stores the ordinal, not getIndex, so queries must compare against ordinal() as
     * getUserCircleDataByParentDdId does.
     */
    public void setParentMessageDbId(Long parentMessageDbId, UserCircleDataType type)
    {
        this.parentMessageDbId = parentMessageDbId;
        parentTypeOrdinal = type.ordinal();
    }

    @Override
    public void save()
    {
        // For an unsaved object, the lookup takes the lowest DB_ID row (ordered by DB_ID, limit 1)
        // with the same circle, parent id and parent type, and adopts its id so super.save
        // overwrites that row.
        if (getDbId() == null)
        {
            List<UserCircleData> list = UserCircleData.find(UserCircleData.class, "CIRCLE_ID = ? AND PARENT_MESSAGE_DB_ID = ? AND PARENT_TYPE_ORDINAL = ?",
                    new String[]{String.valueOf(circleId), String.valueOf(parentMessageDbId), String.valueOf(parentTypeOrdinal)}, null, "DB_ID", "1");
            for (UserCircleData data : list)
            {
                setDbId(data.getDbId());
            }
        }
        super.save();
    }

    public static void saveList(List<UserCircleData> list)
    {
        for (UserCircleData data : list)
        {
            data.save();
        }
    }

    public static List<UserCircleData> getUserCircleDataByParentDdId(long parentDbId, UserCircleDataType type)
    {
        return find(UserCircleData.class, "PARENT_MESSAGE_DB_ID = ? AND PARENT_TYPE_ORDINAL = ?",
                String.valueOf(parentDbId), String.valueOf(type.ordinal()));
    }

    public long getCircleId()
    {
        return circleId;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public long getRoleId()
    {
        return roleId;
    }

    public long getOwnerId()
    {
        return ownerId;
    }

    public int getIssuesCount()
    {
        return issuesCount;
    }
}
