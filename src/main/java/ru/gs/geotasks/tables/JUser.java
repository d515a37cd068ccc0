/*
 * Stores users through Sugar ORM, with id as the server identifier, a nested Position row for the
 * last location, a JUserPhotoData row for the photo, and circle memberships in UserCircleData.
 * Query methods attach memberships and filter lists through CircledItemsFilterManager. The
 * Observable variants run the same query on a new thread and deliver the list on the Android main
 * thread. saveList merges incoming partial users into stored ones. save writes the photo, the
 * location, the user row and then the memberships, and copies changes into the current account
 * when the ids match.
 */
package ru.gs.geotasks.tables;

import com.google.android.gms.maps.model.LatLng;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.settings.NotificationsSettings;
import ru.gs.geotasks.utils.CircledItemsFilterManager;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JUser extends SugarRecord<JUser> implements ICatalogItem, OwnClusterItem, CircledItemsFilterManager.CircledItem {
    public long id;
    public String systemName;
    public String internalName;
    public String alias;
    public String displayedName;
    public String email;
    public String phone;
    public JUserPhotoData photo;
    private String uuid;

    /**
     * Saved as its own row by JUser.save before the user row that holds it.
     */
    public static class Position extends SugarRecord<Position>{
        public double lat;
        public double lon;
        public long date;
        public String address;

        public Position() {}

        public Position(double lat, double lon, long date)
        {
            this.lat = lat;
            this.lon = lon;
            this.date = date;
        }
        /**
         * Stamps date with the current time in milliseconds and keeps the given address.
         */
        public Position(LatLng latLng, String address)
        {
            this.lat = latLng.latitude;
            this.lon = latLng.longitude;
            this.date = System.currentTimeMillis();
            this.address = address;
        }
    }

    @Ignore
    public List<UserCircleData> circles;
    public Position location;
    @Ignore
    public NotificationsSettings notifications;

    public boolean deleted;
    private boolean isSystem;

    public JUser(){}

    /**
     * Copies only systemName, internalName, email and phone, and shares the same photo object; id,
     * alias, displayedName, location and circles stay unset.
     */
    public JUser(JUser user) {
        this.systemName = user.systemName;
        this.internalName = user.internalName;
        this.email = user.email;
        this.phone = user.phone;
        this.photo = user.photo;
    }

    /**
     * Only an 11-character string is regrouped, e.g. "79991234567" becomes "7 (999) 123-45-67".
     * Any other length comes back unchanged, and phone must not be null.
     */
    public static String getRefactoredPhoneNumber(String phone) {
        if (phone.length() == 11)
            phone = phone.substring(0, 1) + " (" + phone.substring(1, 4) + ") " + phone.substring(4, 7) + "-" + phone.substring(7, 9) + "-" + phone.substring(9, 11);
        return phone;
    }

    public static JUser getUserById(Long id)
    {
        JUser user = null;
        // Takes the first row of a one-row query; with no match the method returns null and skips
        // loading circles.
        List<JUser> list = find(JUser.class, "ID = " + id, null, null, null, "1");
        if (!list.isEmpty())
            user = list.get(0);
        if (user != null)
            user.initializeUserCirclesData();

        return user;
    }

    /**
     * Отдает список пользователей экземпляров данного класса из БД, включая системных
     */
    public static List<JUser> getAllUsers() {
        // listAll applies no DELETED filter, so deleted users are included before the circle
        // filter runs.
        List<JUser> userList = listAll(JUser.class);
        for (JUser user: userList)
        user.initializeUserCirclesData();
        return (List<JUser>) CircledItemsFilterManager.getFilteredItems(userList);
    }

    /**
     * Отдает Observable, который после подписки на него возвращает ArrayList не удаленных пользователей из БД
     */
    public static Observable<ArrayList<JUser>> getUsersAsync() {
        // Each subscription runs getNotDeletedUsers on a fresh thread and emits its one list on
        // the main thread.
        return Observable.<ArrayList<JUser>>create(subscriber -> {
            subscriber.onNext(getNotDeletedUsers());
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Отдает список не удаленных пользователей из БД, включая системных
     */
    public static ArrayList<JUser> getNotDeletedUsers() {
        List<JUser> userList = find(JUser.class, "DELETED = 0 ");
        for (JUser user: userList)
            user.initializeUserCirclesData();
        return (ArrayList) CircledItemsFilterManager.getFilteredItems(userList);
    }

    /**
     * Отдает Observable, который после подписки на него возвращает ArrayList не удаленных и не системных JUserов
     */
    public static Observable<ArrayList<JUser>> getNotDeletedAndNotSystemUsersAsync() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<JUser>>() {
            @Override
            public void call(Subscriber<? super ArrayList<JUser>> subscriber) {
                subscriber.onNext(getNotDeletedAndNotSystemUsers());
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Отдает список не удаленных и не системных JUserов
     */
    public static ArrayList<JUser> getNotDeletedAndNotSystemUsers() {
        List<JUser> userList = find(JUser.class, "DELETED = 0 AND IS_SYSTEM = 0");
        for (JUser user: userList)
            user.initializeUserCirclesData();
        return (ArrayList) CircledItemsFilterManager.getFilteredItems(userList);
    }

    /**
     * Принимает список пользователей, проходит по ним и
     * если таких пользователей нет, то сохраняет,
     * но если такие пользователи есть, то восстанавливает полную информацию по этому пользователю
     * из БД и записывает в них информацию из переданного объекта (новая информация перезаписывается в эти объекты).
     * И потом сохраняет
     */
    public static void saveList(List<JUser> userList) {
        // Lookup is by server id. A stored match keeps its own row key, id, systemName,
        // internalName, deleted and isSystem, and takes the remaining fields from the incoming
        // user.
        for (JUser user: userList) {
            JUser userFullInfo = getUserById(user.getId());
            if (userFullInfo != null) {
                userFullInfo.copyDataFromReducedUserToWholeUser(user);
                userFullInfo.save();
            }
            else
                user.save();
        }
    }

    /**
     * Overwrites the stored fields with the incoming ones, nulls included. An incoming null
     * location or circles replaces the stored value, and save then writes no location or
     * memberships.
     */
    private void copyDataFromReducedUserToWholeUser(JUser user) {
            email = user.email;
            phone = user.phone;
            alias = user.alias;
            displayedName = user.displayedName;
            photo = user.photo;
            // Hands the stored Position's row key to the incoming Position, so saving it updates
            // the existing location row instead of adding another.
            if (location != null && user.location != null)
                user.location.setDbId(location.getDbId());
            location = user.location;
            uuid = user.uuid;
            circles = user.circles;
    }

    @Override
    public void save() {
        // Photo and location rows are saved before the user row, since Sugar ORM stores a nested
        // record field as a reference to that record's key.
        if (photo != null)
            photo.save();
        // A new object with no row key adopts the lowest row key stored under the same server id,
        // so super.save updates that row. The stored location's key is carried over the same way.
        if (getDbId() == null) {
            Iterator<JUser> iter = find(JUser.class, "id = " +id, null, null, "DB_ID", "1").iterator();
            while (iter.hasNext()) {
                JUser user = iter.next();
                setDbId(user.getDbId());
                if (location != null && user.location != null)
                    location.setDbId(user.location.getDbId());
            }
        }
        if (location != null)
            location.save();
        super.save();
        // Memberships are written after super.save because each needs this row's key as its
        // parent.
        if (circles != null) {
            for (UserCircleData userCircleData: circles) {
                userCircleData.setParentMessageDbId(this.getDbId(), UserCircleDataType.USER);
                userCircleData.save();
            }
        }
        //Если сохраняемый пользователь - это текущий пользователь
        if (id == MyApp.getAccount().id) {
            //то его, этого пользователя, важные изменения перезаписываем в текущего JCurrentUser
            JCurrentUser currentUser = MyApp.getAccount();
            currentUser.updateDataFromJUser(this);
            currentUser.save();
        }
    }

    /**
     * Отдает список ids, кружков в которых расположен пользователь
     */
    @Override
    public List<Long> getCirclesIds() {
        List<Long> circlesIds = new LinkedList<>();
        for (UserCircleData circleData: circles)
            circlesIds.add(circleData.getCircleId());

        return  circlesIds;
    }

    public void initializeUserCirclesData() {
        circles = UserCircleData.getUserCircleDataByParentDdId(this.getDbId(), UserCircleDataType.USER);
    }

    /**
     * Сортирует список по имени
     */
    public static void sortByName(List<JUser> list) {
		// Sorts in place by getName using String.compareTo, so the order is case-sensitive.
		Collections.sort(list, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
	}

    @Override
    public String getName() {
        // Falls back through displayedName, alias, internalName and systemName. With displayedName
        // null and alias "Bob", the result is "Bob".
        if (displayedName != null)
            return displayedName;
        if (alias != null)
            return alias;
        if (internalName != null)
            return internalName;
        return systemName;
    }

    public void setName(String name) {
        // Writes only systemName, so getName still returns displayedName, alias or internalName
        // when any of them is set.
        systemName = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public static String getOrganizationOwnerName() {
        // Searches the filtered non-deleted users for the owner of the current circle. A missing
        // circle, or an owner that is deleted or filtered out, yields null.
        JCircle circle = JCircle.getCircleById(MyApp.getCurrentCircleId());
        if (circle != null) {
            List<JUser> users = getNotDeletedUsers();
            for (JUser user: users) {
                if (user.getId() == circle.getOwnerId())
                    return user.getName();
            }
        }// Если не получилось отдать имя владельца, то отдаем null
        return null;
    }

    public JUserPhotoData getPhotoData()
    {
        return photo;
    }

    public boolean existInDB() {
        // Checks by server id with a bound parameter and loads no circle data.
        List<JUser> list = find(JUser.class, "ID = ?", "" + id);
        if (!list.isEmpty())
            return true;
        else
            return false;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(location.lat, location.lon);
    }

    @Override
    public void setPosition(LatLng p) {
        // The new Position carries the current time and no address.
        location = new Position(p, null);
    }

    public void setPosition(double lat, double lon, long date){
        location = new Position(lat, lon, date);
    }

    public int getIssuesCount() {
        // Returns the issue count stored in the membership for the current circle, or 0 when the
        // user has no membership there.
        int count = 0;
        long currentCircleId = MyApp.getCurrentCircleId();
        for (UserCircleData data: circles) {
            if (data.getCircleId() == currentCircleId) {
                count = data.getIssuesCount();
                break;
            }
        }
        return count;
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

    public JUser.Position getLocation() {
        return location;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object object) {
        // Two users with nonzero ids are equal exactly when their ids match; if either id is 0,
        // the inherited equals decides.
        if (this.id != 0 && object instanceof JUser && ((JUser)object).id != 0)
            return this.id == ((JUser)object).id;
        else
            return super.equals(object);
    }

    public long getLastLocationDate() {
        return location.date;
    }

    @Override
    public int hashCode() {
        // The hash is taken from the name returned by toString.
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
            return getName();
    }

}
