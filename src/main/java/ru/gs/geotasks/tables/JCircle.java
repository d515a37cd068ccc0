/*
 * Stores a circle with its names, blocking flags and per-circle limits, and shows it in lists
 * through DisplayableItem. Saving upserts by server id, getCircleById reads one row back, and
 * deleteById removes rows by server id with a raw SQL statement. createCommonCircle builds an
 * unsaved placeholder circle with id -1, whose displayed name comes from a string resource.
 */
package ru.gs.geotasks.tables;

import android.content.Context;

import com.orm.SugarRecord;

import java.util.List;

import ru.gs.commonlist.adapter.DisplayableItem;
import ru.gs.geotasks.R;

public class JCircle extends SugarRecord<JCircle> implements DisplayableItem {
    long id;
    String alias, systemName, displayedName, internalName;
    boolean blocked, preferred, partialBlocked;
    /**
     * Upper limits for issues, users, SMS, places and customers in the circle; each is zero until
     * set.
     */
    int issuesMaxCount, usersMaxCount, smsMaxCount, placesMaxCount, customersMaxCount;
    long ownerId;


    public JCircle() {
    }  //пустой конструктор, необходимый для sugar orm


    /**
     * The alias is built from the id, so an id of 7 gives "Круг 7".
     */
    public JCircle(int id, String alias) {
        this.id = id;
        this.alias = "Круг " + id;
    }


    public void save() {
        // A new instance takes the DB_ID of the stored row with the same id, so saving data
        // fetched again updates that row.
        if (getDbId() == null) {
            List<JCircle> jCircles = JCircle.find(JCircle.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JCircle jCircle : jCircles) {
                setDbId(jCircle.getDbId());
            }
        }
        super.save();
    }

    public static void deleteById(long id) {
        // Matches on the server ID column rather than DB_ID, so it works without loading the
        // record first.
        executeQuery("DELETE FROM J_CIRCLE WHERE ID = " + id);
    }


    public static void saveList(List<JCircle> jCircles) {
        for (JCircle jCircle : jCircles) {
            jCircle.save();
        }
    }


    public static JCircle getCircleById(Long circleId) {
        // The query is limited to one row, so the loop sets at most one result; the method returns
        // null when no circle has this id.
        List<JCircle> jCircles = JCircle.find(JCircle.class, "id = ?", new String[]{String.valueOf(circleId)}, null, null, "1");
        JCircle resultCircle = null;
        for (JCircle jc : jCircles) {
            resultCircle = jc;
        }
        return resultCircle;
    }


    public static JCircle createCommonCircle(Context context) {
        JCircle circle = new JCircle();
        // The id -1 keeps the placeholder apart from circles stored with server ids; the
        // placeholder is not saved here.
        circle.setId(-1L);
        circle.setDisplayedName(context.getString(R.string.common_circle));
        return circle;
    }


    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }


    /**
     * The list name is the alias, and setName writes the alias too, so getName and setName work on
     * the same field as getAlias and setAlias.
     */
    public String getName() {
        return alias;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public long getId() {
        return id;
    }


    public void setId(long id){
        this.id = id;
    };

    public void setName(String name) {
        alias = name;
    }


    public String getInternalName() {
        return internalName;
    }


    public void setInternalName(String internalName){
        this.internalName = internalName;
    }

    public boolean isBlocked() {
        return blocked;
    }


    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getIssuesMaxCount() {
        return issuesMaxCount;
    }

    public void setIssuesMaxCount(int issuesMaxCount){
        this.issuesMaxCount = issuesMaxCount;
    };


    public int getUsersMaxCount() {
        return usersMaxCount;
    }


    public void setUsersMaxCount(int usersMaxCount) {
        this.usersMaxCount = usersMaxCount;
    };


    public int getSmsMaxCount() {
        return smsMaxCount;
    }


    public void setSmsMaxCount(int smsMaxCount) {
        this.smsMaxCount = smsMaxCount;
    }


    public int getPlacesMaxCount() {
        return placesMaxCount;
    }


    public void setPlacesMaxCount(int placesMaxCount) {
        this.placesMaxCount = placesMaxCount;
    }


    public int getCustomersMaxCount() {
        return customersMaxCount;
    }


    public void setCustomersMaxCount(int customersMaxCount) {
        this.customersMaxCount = customersMaxCount;
    }


    public boolean isPartialBlocked() {
        return partialBlocked;
    }


    public void setPartialBlocked(boolean partialBlocked) {
        this.partialBlocked = partialBlocked;
    }


    public long getOwnerId() {
        return ownerId;
    }


    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }


    public void setDisplayedName(String displayedName){
        this.displayedName = displayedName;
    }


    public String getSystemName() {
        return systemName;
    }


    public boolean isPreferred() {
        return preferred;
    }
}
