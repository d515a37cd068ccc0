/*
 * Stores customer records in a local Sugar ORM table and gives lookups over them. The lookup by ID
 * and the query for not-deleted rows both pass their condition through
 * CircledItemsFilterManager.addWhereClauseWithCircleId before querying. saveList saves a batch,
 * then flags as deleted every non-system row whose ID is outside that batch. The customer also
 * acts as a map cluster item. Its position comes from the first entry of addresses, or from
 * currentAddress when that array is empty, and save writes that address before the customer row.
 */
package ru.gs.geotasks.tables;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.orm.SugarRecord;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.utils.CircledItemsFilterManager;
import ru.gs.geotasks.utils.exceptions.Exc;

public class JCustomer extends SugarRecord<JCustomer> implements ICatalogItem, OwnClusterItem, CircledItemsFilterManager.CircledItem, Exc.ClassesFieldNameTranslator {
    /**
     * Identifier from the remote side, kept apart from the local row key returned by getDbId;
     * lookups and save match rows on it.
     */
    long id;
    long circleId;
    String name;
    String phone;
    String email;
    boolean deleted;
    boolean isSystem;

    /**
     * Returns the first row with this ID that passes the circle filter, or null when none matches;
     * the last argument of find limits the result to one row.
     */
    public static JCustomer getCustomerById(Long remoteId) {
        String condition = "ID = " + remoteId;
        condition = CircledItemsFilterManager.addWhereClauseWithCircleId(condition);

        List<JCustomer> list = JCustomer.find(JCustomer.class, condition, null,
                null, null, "1");

        if (!list.isEmpty())
            return list.get(0);

        return null;
    }

    public static List<JCustomer> getNotDeletedCustomers() {
        String condition = "DELETED = 0";
        condition = CircledItemsFilterManager.addWhereClauseWithCircleId(condition);

        return JCustomer.find(JCustomer.class, condition);
    }

    /**
     * Saves each customer, then builds a comma list of their IDs: for IDs 4 and 9 the loop yields
     * ", 4, 9" and replaceFirst drops the leading comma, giving " 4, 9". Rows not in that list,
     * not marked system and within the circle filter are set DELETED = 1, so the list is treated
     * as the full set.
     */
    public static void saveList(List<JCustomer> list) {
        String IDs = "";
        for (JCustomer item : list) {
            item.save();
            IDs += ", " + item.getId();
        }
        IDs = IDs.replaceFirst(",", "");
        String query = "UPDATE J_CUSTOMER SET DELETED = 1 WHERE ID NOT IN (" + IDs + ") AND IS_SYSTEM = 0";
        query = CircledItemsFilterManager.addWhereClauseWithCircleId(query);

        executeQuery(query);
    }

    public boolean isSystem() {
        return isSystem;
    }

    public long getCircleId() {
        return circleId;
    }

    public static void sortByName(List<JCustomer> customersList) {
        // Compares lowercased names, so "bob" sorts before "Carl".
        Collections.sort(customersList, (lhs, rhs) -> lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase()));
    }

    @Override
    public String getFieldNameByTranslit(Context con, String fieldNameTranslit) {

        // Maps the keys "name" and "phone" to localized labels; any other key is returned
        // unchanged.
        switch (fieldNameTranslit) {
            case "name":
                return con.getString(R.string.customer_name);
            case "phone":
                return con.getString(R.string.customer_phone);
        }

        return fieldNameTranslit;
    }

    @Override
    public void save() {
        // With no local key yet, this reuses the key of a stored row with the same ID, so the save
        // writes over that row instead of adding another.
        if (getDbId() == null) {
            String condition = "id = " + id;
            List<JCustomer> list = JCustomer.find(JCustomer.class, condition, null,
                    null, "DB_ID", "1");
            for (JCustomer nс : list)
                setDbId(nс.getDbId());
        }

        // The first entry of addresses takes over currentAddress, and that point is saved before
        // super.save writes the customer row.
        if (addresses != null && addresses.length != 0) {
            currentAddress = addresses[0];
        }

        if (currentAddress != null)
            currentAddress.save();

        super.save();
    }

    @Override
    public List<Long> getCirclesIds() {
        // Always a one-element list holding circleId.
        List<Long> circleIdsList = new LinkedList<>();
        circleIdsList.add(circleId);
        return circleIdsList;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean existInDB() {
        // Matches on the remote ID alone, with no circle filter.
        List<JCustomer> issueList = find(JCustomer.class, "ID = ?", String.valueOf(id));
        return !issueList.isEmpty();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    long issuesCount;

    public long getIssuesCount() {
        return issuesCount;
    }

    @Override
    public LatLng getPosition() {
        // Null when there is no address; otherwise the coordinates of getAddress.
        return getAddress() == null ? null : getAddress().getLatLng();
    }

    @Override
    public void setPosition(LatLng latLng) {
        // Replaces addresses with a single new point at latLng; currentAddress keeps its old value
        // until save copies addresses[0] into it.
        JIssuePoint issuePoint = new JIssuePoint(latLng, null);
        addresses = new JIssuePoint[]{
                issuePoint
        };
    }

    JIssuePoint[] addresses;
    JIssuePoint currentAddress;

    public JIssuePoint getAddress() {
        // addresses takes priority when it has entries; otherwise this returns currentAddress,
        // which may be null.
        return addresses != null && addresses.length != 0 ? addresses[0] : currentAddress;
    }

    public void setAddress(JIssuePoint point) {
        // Keeps addresses and currentAddress in step, and a null point clears both.
        if (point != null) {
            addresses = new JIssuePoint[]{point};
        } else {
            addresses = null;
        }
        this.currentAddress = point;
    }

    @Override
    public String toString() {
        return name;
    }
}
