/*
 * Stores issues locally, where rowMissionOrdinal separates stored originals (STORE), local drafts
 * (CREATE) and pending edits (UPDATE) of the same issue ID. Most queries add the circle filter
 * from CircledItemsFilterManager. The async queries run on a new thread and deliver their list on
 * the Android main thread. save first persists or merges the referenced type, customer, users and
 * point, then reuses the local key of a row with the same ID and mission before writing the issue.
 * Custom fields are kept as a JSON string column, alongside an ignored JsonElement form that takes
 * priority when it is present.
 */
package ru.gs.geotasks.tables;

import android.content.Context;

import com.google.gson.JsonElement;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.RowMission;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.utils.CircledItemsFilterManager;
import ru.gs.geotasks.utils.exceptions.Exc;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JIssue extends SugarRecord<JIssue> implements CircledItemsFilterManager.CircledItem, Exc.ClassesFieldNameTranslator {
    public long id;
    public JType type;
    public String text;
    public JIssuePoint point;
    public Long mainPhotoId;
    public JUser user;
    public JUser assignedUser;
    public JCustomer customer;
    public Long createDate;
    public Long updateDate;

    public Long assignedDateFrom;
    public Long assignedDateTo;
    public long circleId;

    public Long statusId;
    public Long priorityId;

    public String customerPhone;

    /**
     * RowMission ordinal; the same id can have one row for each mission.
     */
    public int rowMissionOrdinal;

    /**
     * Stored JSON of custom fields keyed by name. Each value is an object with field_id and value,
     * in the form setCustomFields writes.
     */
    private String customFieldsString;

    /**
     * Not stored. When set, save copies it into customFieldsString if that is still null, and
     * getCustomFields reads it in place of the string.
     */
    @Ignore
    private JsonElement customFields;

    /**
     * True only when both maps are non-null, have the same key count and every key of the first
     * maps to an equal value in the second; two null maps give false. Equal sizes plus every key
     * of the first being found in the second mean the key sets match.
     */
    public static boolean areCustomFieldsEquals(Map<String, JCustomFieldData> customFields1,
                                                Map<String, JCustomFieldData> customFields2) {
        boolean areEqual = false;
        if (customFields1 != null && customFields2 != null) {
            Set<String> single1Set = customFields1.keySet();
            Set<String> single2Set = customFields2.keySet();
            if (single1Set.size() == single2Set.size()) {
                areEqual = true;
                for (String single1Key : single1Set) {
                    if (single2Set.contains(single1Key)) {
                        if (!customFields1.get(single1Key).equals(customFields2.get(single1Key))) {
                            areEqual = false;
                            break;
                        }
                    } else {
                        areEqual = false;
                        break;
                    }
                }
            }
        }
        return areEqual;
    }

    public long getCircleId() {
        return circleId;
    }

    public JIssue() {
    }

    public JIssue(int missionOrdinal) {
        rowMissionOrdinal = missionOrdinal;
    }

    /**
     * Matches on the local key DB_ID, not on the remote id.
     */
    public static boolean issueExists(Long dbId) {
        List<JIssue> issueList = JIssue.find(JIssue.class, "DB_ID = ? ", String.valueOf(dbId));
        return !issueList.isEmpty();
    }

    public static List<JIssue> getOriginalIssues() {
        String sqlQueryWhere = "ROW_MISSION_ORDINAL = " + RowMission.STORE.ordinal();
        sqlQueryWhere = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);

        return JIssue.find(JIssue.class, sqlQueryWhere);
    }

    public static Observable<ArrayList<JIssue>> getSortedOriginalIssue(String stringForSorting, boolean reverseSortingEnabled) {
        String sqlQueryWhere = "ROW_MISSION_ORDINAL = " + RowMission.STORE.ordinal();
        return createObservableFromDBQuery(stringForSorting, reverseSortingEnabled, sqlQueryWhere);
    }

    private static Observable<ArrayList<JIssue>> createObservableFromDBQuery(String stringForSorting, boolean reverseSortingEnabled, String sqlQueryWhere) {
        // The query runs on subscribe, with the circle filter added. The order clause is
        // stringForSorting followed by ASC or DESC, so a column X with reverse sorting gives "X
        // DESC".
        return Observable.create((Observable.OnSubscribe<ArrayList<JIssue>>) subscriber1 -> {
            String sqlQueryWhereWithIssuePoint = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);
            String sortingPolarityTemp = reverseSortingEnabled ? " DESC" : " ASC";
            subscriber1.onNext((ArrayList<JIssue>) JIssue.find(JIssue.class, sqlQueryWhereWithIssuePoint,
                    null, null, stringForSorting + sortingPolarityTemp, null));
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<List<JIssue>> getOriginalIssuesListByIdAndCircleIdAsync(List<Long> issuesIdsList) {
        // For IDs 3 and 7 this builds "( OR ID = 3 OR ID = 7)". replaceFirst then removes the
        // first OR, and the STORE mission and the circle filter are added after the closing
        // bracket.
        String sqlQueryWhere = "(";
        for (long id : issuesIdsList) {
            sqlQueryWhere += " OR ID = " + id;
        }
        sqlQueryWhere += ")";

        sqlQueryWhere = sqlQueryWhere.replaceFirst("OR", "");
        sqlQueryWhere += "AND ROW_MISSION_ORDINAL = " + RowMission.STORE.ordinal();

        sqlQueryWhere = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);
        String finalSqlQueryWhere = sqlQueryWhere;

        return Observable.create((Observable.OnSubscribe<List<JIssue>>) subscriber1 -> subscriber1.onNext(JIssue.find(JIssue.class, finalSqlQueryWhere)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static List<JIssue> getUpdatedIssues() {
        // Collects the IDs of issues that have pending UPDATE rows, then returns their STORE rows,
        // which are the originals of the edited issues. With no updates, no query runs and an
        // empty list is returned.
        Set<Long> updatedIssuesIdsSet = JIssue.getUpdatesIds();
        List list;

        if (!updatedIssuesIdsSet.isEmpty()) {
            String sqlQueryWhere = "(";
            for (long id : updatedIssuesIdsSet) {
                sqlQueryWhere += " OR ID = " + id;
            }
            sqlQueryWhere = sqlQueryWhere.replaceFirst("OR", "");
            sqlQueryWhere += ") AND ROW_MISSION_ORDINAL = " + RowMission.STORE.ordinal();
            sqlQueryWhere = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);

            list = find(JIssue.class, sqlQueryWhere);
        } else list = new ArrayList<>();

        return list;
    }

    public static Set<Long> getUpdatesIds() {
        String sqlQueryWhere = "ROW_MISSION_ORDINAL = ?";
        sqlQueryWhere = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);

        // The single ? is bound to the UPDATE ordinal.
        List<JIssue> listUpdates = JIssue.find(JIssue.class, sqlQueryWhere, String.valueOf(RowMission.UPDATE.ordinal()));
        Set<Long> ids = new HashSet<>();
        for (JIssue issue : listUpdates) {
            ids.add(issue.id);
        }
        return ids;
    }

    public static List<JIssue> getIssuesDrafts() {
        // Unlike the ordered draft query below, this one has no circle filter.
        return JIssue.find(JIssue.class, "ROW_MISSION_ORDINAL = ?"
                , String.valueOf(RowMission.CREATE.ordinal()));
    }

    public static List<JIssue> getIssuesDraftsOrderByAssignedDateFrom() {
        String sqlQueryWhere = "ROW_MISSION_ORDINAL = " + RowMission.CREATE.ordinal();
        sqlQueryWhere = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);

        // Drafts are ordered by ASSIGNED_DATE_FROM, and ties are broken by the local key.
        return JIssue.find(JIssue.class, sqlQueryWhere, null, null, "ASSIGNED_DATE_FROM,DB_ID", null);
    }

    public static Set<Long> getNewIds() {
        String sqlQueryWhere = "ROW_MISSION_ORDINAL = " + RowMission.CREATE.ordinal();
        sqlQueryWhere = CircledItemsFilterManager.addWhereClauseWithCircleId(sqlQueryWhere);

        List<JIssue> listNew = JIssue.find(JIssue.class, sqlQueryWhere);
        Set<Long> ids = new HashSet<>();
        for (JIssue issue : listNew) {
            // Collects the local key rather than the remote id, since drafts are selected here by
            // their CREATE mission.
            ids.add(issue.dbId);
        }
        return ids;
    }

    public long getId() {
        return id;
    }

    public static void saveList(List<JIssue> list) {
        for (JIssue item : list) {
            item.save();
        }
    }

    @Override
    public void save() {
        // The string form is filled only while it is empty, so an existing customFieldsString is
        // kept even if customFields differs.
        if (customFieldsString == null && customFields != null)
            customFieldsString = customFields.toString();

        if (type != null) {
            // Merges with the stored type of the same id: the stored record takes the incoming
            // name and replaces this reference before it is saved.
            JType tempType = JType.getTypeById(type.id);
            if (tempType != null) {
                tempType.name = type.name;
                type = tempType;
            }
            type.save();
        }

        if (customer != null) {
            // Reuses the stored customer and copies only name and deleted from the incoming one,
            // so any other incoming customer fields, such as phone, are not carried over.
            JCustomer tempCustomer = JCustomer.getCustomerById(customer.id);
            if (tempCustomer != null) {
                customer.setDbId(tempCustomer.getDbId());
                tempCustomer.name = customer.name;
                tempCustomer.deleted = customer.deleted;
                customer = tempCustomer;
            }
            customer.save();
        }

        if (user != null) {
            // Users are merged the same way, except that only deleted is taken from the incoming
            // record.
            JUser TempUser = JUser.getUserById(user.id);
            if (TempUser != null) {
                TempUser.deleted = user.deleted;
                user = TempUser;
            }
            user.save();
        }

        if (assignedUser != null) {
            JUser TempUser = JUser.getUserById(assignedUser.id);
            if (TempUser != null) {
                TempUser.deleted = assignedUser.deleted;
                assignedUser = TempUser;
            }
            assignedUser.save();
        }

        if (point != null) {
            point.save();
        }

        // The lookup is skipped for an issue whose id is 0. Otherwise a row with the same id and
        // mission supplies its local key, so the save updates that row.
        if (getDbId() == null && this.id != 0) {
            JIssue tempIssue = JIssue.getIssueFromDb(this.id, this.rowMissionOrdinal);
            if (tempIssue != null) {
                setDbId(tempIssue.getDbId());
            }
        }

        super.save();
    }

    @Override
    public List<Long> getCirclesIds() {
        List<Long> circleIdsList = new LinkedList<>();
        circleIdsList.add(circleId);
        return circleIdsList;
    }

    public static JIssue getIssueFromDb(long id, long rowMissionOrdinal) {
        // Ordered by DB_ID descending with limit 1, so the newest row wins; the loop leaves res as
        // that single row, or null when none matches.
        String condition = "ID = " + id + " and ROW_MISSION_ORDINAL = " + rowMissionOrdinal;
        List<JIssue> list = JIssue.find(JIssue.class, condition, null,
                null, "DB_ID desc", "1");

        JIssue res = null;
        for (JIssue nс : list) {
            res = nс;
        }

        return res;
    }

    public boolean existInDB() {
        List<JIssue> issueList = find(JIssue.class, "ID = ? and ROW_MISSION_ORDINAL = ?", String.valueOf(id),
                String.valueOf(rowMissionOrdinal));
        return !issueList.isEmpty();
    }

    public HashMap<String, JCustomFieldData> getCustomFields() throws JSONException {
        String customFieldsStringTemp;
        // Prefers customFields over the string. Returns null when both are null, or when the text
        // is the literal "null".
        if (customFields != null || customFieldsString != null) {
            if (customFields == null)
                customFieldsStringTemp = customFieldsString;
            else
                customFieldsStringTemp = customFields.toString();
        } else
            return null;

        if (!customFieldsStringTemp.equals("null")) {
            JSONObject tempObj = new JSONObject(customFieldsStringTemp);

            HashMap<String, JCustomFieldData> map = new HashMap<>();

            Iterator<String> keys = tempObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject valueObj = tempObj.getJSONObject(key);
                // Each value must be a JSON object holding field_id and value; a missing key makes
                // org.json throw JSONException.
                map.put(key, new JCustomFieldData(valueObj.getInt("field_id"), valueObj.getString("value")));
            }
            return map;
        } else
            return null;
    }

    public void setCustomFields(Map<String, JCustomFieldData> customFieldsMap) throws JSONException {
        // A null map clears both forms, so getCustomFields then returns null.
        if (customFieldsMap == null) {
            customFields = null;
            customFieldsString = null;
            return;
        }

        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, JCustomFieldData> entry : customFieldsMap.entrySet()) {
            JSONObject tempObj = new JSONObject();
            tempObj.put("field_id", entry.getValue().getFieldId());
            tempObj.put("value", entry.getValue().getValue());
            jsonObject.put(entry.getKey(), tempObj);
        }

        // The string form is updated and customFields is cleared, so getCustomFields reads the
        // new string.
        customFieldsString = jsonObject.toString();
        customFields = null;
    }

    public String getCustomFieldsJsonString() {
        // Returns customFieldsString, which stays null when only customFields is set and save has
        // not run yet.
        return customFields == null && customFieldsString == null ? null : customFieldsString;
    }

    @Override
    public String getFieldNameByTranslit(Context con, String fieldNameTranslit) {
        // Maps typeId, customerPhone and point to localized labels; any other key is returned
        // unchanged.
        switch (fieldNameTranslit) {
            case "typeId":
                return con.getString(R.string.issue_type);
            case "customerPhone":
                return con.getString(R.string.customer_phone);
            case "point":
                return con.getString(R.string.location);
            default:
                return fieldNameTranslit;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean res;

        // Two issues with non-zero ids are equal when their ids match, whatever their missions. If
        // either id is 0, the comparison falls back to SugarRecord's equals.
        if (id != 0 && obj instanceof JIssue) {
            JIssue objIssue = (JIssue) obj;
            if (objIssue.id != 0)
                res = id == objIssue.id;
            else
                res = super.equals(objIssue);
        } else
            res = super.equals(obj);

        return res;
    }
}
