/*
 * Keeps the signed-in user as a single local row with tokens, counters, photo, circles and
 * notification settings. save writes the photo, settles on one row, serialises the settings to
 * JSON and then saves the circle links against the row's DB_ID. getCurrentUser reads the row back
 * and reloads circles and settings, which the ORM does not store in the row itself. setToken sets
 * the token state and tokenExpired checks it, while updateDataFromJUser merges profile data from a
 * JUser.
 */
package ru.gs.geotasks.tables;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.notifications.MyNotificationsUtilsKt;
import ru.gs.geotasks.settings.NotificationsSettings;
import ru.gs.geotasks.utils.exceptions.Exc;

public class JCurrentUser extends SugarRecord<JCurrentUser> implements Exc.ClassesFieldNameTranslator {
    public long id, loginDate, tokenUpdateDate;
    /**
     * Token lifetime in seconds, since tokenExpired multiplies it by 1000 to compare against
     * millisecond clocks.
     */
    public int ttl;
    public int notificationsCount;
    public int priorityNotificationsCount;
    public String systemName, alias, displayedName, internalName, email, phone, token, refreshToken;
    private String uuid;
    public JUserPhotoData photo;
    @Ignore
    private NotificationsSettings notifications;
    /**
     * JSON form of notifications. This string is what gets stored, because the ORM ignores
     * notifications itself.
     */
    private String notificationsString;
    public long createDate;
    @Ignore
    public List<UserCircleData> circles;


    public int getPriorityNotificationsCount() {
        return priorityNotificationsCount;
    }

    public int getNotificationsCount(){
        return notificationsCount;
    }

    public void setNotificationsCount(int notificationsCount){
        this.notificationsCount = notificationsCount;
    }


    /**
     * The photo is saved first so the user row can refer to it. A new instance takes the DB_ID of
     * any stored row, which keeps the table to one user. Circles are linked to the row's DB_ID once
     * the row is saved, so a first save or a fresh insert after the wipe still has an id for them.
     */
    public void save() {
        if (photo != null)
            photo.save();

        if (getDbId() == null) {
            List<JCurrentUser> users = JCurrentUser.listAll(JCurrentUser.class);
            for (JCurrentUser user : users) {
                setDbId(user.getDbId());
            }
        }
        // More than one stored row means the table has left its one-user state, so all rows are
        // deleted and this instance is inserted fresh.
        if (JCurrentUser.listAll(JCurrentUser.class).size() > 1) {
            JCurrentUser.deleteAll(JCurrentUser.class);
            setDbId(null);
        }
        // Passes the account's notification count to saveCountNotifications before the row is
        // written.
        MyNotificationsUtilsKt.saveCountNotifications(MyApp.getAccount().getNotificationsCount());
        notificationsSettingsToString();
        super.save();
        if (circles != null) {
            for (UserCircleData circle : circles) {
                circle.setParentMessageDbId(getDbId(), UserCircleDataType.CURRENT_USER);
                circle.save();
            }
        }
    }

    private void notificationsSettingsToString(){
            if (notifications != null) {
                notificationsString = new Gson().toJson(notifications);
            }
    }

    public static JCurrentUser getCurrentUser() {
        JCurrentUser curJUser = null;

        try {
            // The query orders by login_date without a direction, so SQL's ascending default picks
            // the row with the smallest login_date; since save keeps one row, this is that row.
            // Any failure is logged and yields null.
            List<JCurrentUser> jCurrentUser = JCurrentUser.find(JCurrentUser.class, null, null, null, "login_date", "1");
            if (jCurrentUser != null && !jCurrentUser.isEmpty()) {
                curJUser = jCurrentUser.get(0);
                curJUser.initializeUserCirclesData();
                curJUser.initializeNotificationsData();
            }
        } catch (Exception e) {
            Log.e(MyApp.class.getName(), Exc.format(e).getParsedError());
            curJUser = null;
        }

        return curJUser;
    }


    public void initializeUserCirclesData() {
        circles = UserCircleData.getUserCircleDataByParentDdId(this.getDbId(), UserCircleDataType.CURRENT_USER);
    }

    public void initializeNotificationsData(){
        notifications = new Gson().fromJson(notificationsString, NotificationsSettings.class);
    }

    public NotificationsSettings getNotificationsSettings() {
        // Settings are parsed from notificationsString on first use, and again on each call while
        // the result stays null.
        if (notifications == null) {
            initializeNotificationsData();
        }
        return notifications;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getName() {
        return displayedName;
    }


    public String getToken() {
        return token;
    }


    public int getTtl() {
        return ttl;
    }


    public String getRefreshToken() {
        return refreshToken;
    }


    public void setToken(String token, int ttl, String refreshToken) {
        this.token = token;
        this.ttl = ttl;
        this.refreshToken = refreshToken;
    }


    public boolean tokenExpired() {
        // The token counts as expired five minutes before its ttl ends. Example: a ttl of 3600
        // gives a cutoff of tokenUpdateDate plus 3300000 ms.
        return System.currentTimeMillis() > this.tokenUpdateDate + (this.ttl - 5 * 60) * 1000;
    }


    /**
     * Photo and circles are assigned by reference, so the JUser shares them with this object;
     * email and uuid are not copied.
     */
    public JUser getSimpleUser() {
        JUser user = new JUser();
        user.id = this.id;
        user.phone = this.phone;
        user.systemName = this.systemName;
        user.internalName = this.internalName;
        user.alias = this.alias;
        user.displayedName = this.displayedName;
        user.photo = this.photo;
        user.circles = this.circles;

        return user;
    }


    public long getRoleInCurrentCircle() {
        long roleId = -1;
        // circles must be loaded first, as getCurrentUser does. The method returns -1 when no
        // circle matches the current circle id.
        for (UserCircleData circle : this.circles) {
            if (circle.getCircleId() == MyApp.getCurrentCircleId()) {
                roleId = circle.getRoleId();
                break;
            }
        }
        return roleId;
    }


    public void updateDataFromJUser(JUser user) {
        // uuid is always overwritten, even with null, while the other text fields change only when
        // the JUser has a value.
        uuid = user.getUuid();
        if (user.phone != null) phone = user.phone;
        if (user.email != null) email = user.email;
        if (user.systemName != null) this.systemName = user.systemName;
        if (user.internalName != null) internalName = user.internalName;
        if (user.alias != null) alias = user.alias;
        if (user.displayedName != null) displayedName = user.displayedName;
        // Settings are replaced and re-serialised only when this object already holds settings.
        if (notifications != null){
            notifications = user.notifications;
            notificationsSettingsToString();
        }
        // A new photo object is built from the incoming id and name rather than reusing the
        // JUser's photo.
        if (user.photo != null) {
            photo = new JUserPhotoData(user.photo.id, user.photo.name);
        }
    }


    public void setPhoto(JUserPhotoData photo) {
        this.photo = photo;
    }

    ;


    public JUserPhotoData getPhotoData() {
        return photo;
    }


    public String getEmail() {
        return email;
    }


    public String getPhone() {
        return phone;
    }


    public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
    }


    public String getUuid() {
        return uuid;
    }


    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public List<UserCircleData> getCircles() {
        return circles;
    }


    @Override
    public String getFieldNameByTranslit(Context context, String translit) {
        // Only "email" maps to a localized label; any other name comes back unchanged.
        switch (translit) {
            case "email":
                return context.getString(R.string.email);
            default:
                return translit;
        }
    }
}
