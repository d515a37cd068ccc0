/*
 * Persists an access entry that links a role id and a capability id to a set of state numbers. On
 * save it reuses the local row that has the same server id. getStates turns the states array into
 * a list once and caches it in a field the ORM does not store.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class JAccess extends SugarRecord<JAccess> {
    public long id;
    public Integer[] states;
    public long roleId;
    public long capabilityId;
    @Ignore
    List<Integer> statesIdList;


    /**
     * Without a DB_ID, this instance takes the DB_ID of the lowest-DB_ID row with the same id, so
     * super.save updates that row instead of adding a duplicate.
     */
    public void save() {
        if (getDbId() == null) {
            List<JAccess> jAccesses = JAccess.find(JAccess.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JAccess jAccess : jAccesses) {
                setDbId(jAccess.getDbId());
            }
        }
        super.save();
    }

    public static void saveList(List<JAccess> jAccesses) {
        for (JAccess jAccess : jAccesses) {
            jAccess.save();
        }
    }

    /**
     * The list is cached after the first call, so a later change to states does not show here.
     */
    public List<Integer> getStates() {
        if (statesIdList == null) {
            try {
                statesIdList = parseStringArray();
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e);
            }
        }
        return statesIdList;
    }

    /**
     * A null states array yields an empty list.
     */
    public List<Integer> parseStringArray() throws JSONException {
        List<Integer> result = new ArrayList<>();
        if (states != null) {
            result.addAll(Arrays.asList(states));
        }
        return result;
    }
}
