/*
 * Collects user profile fields for a request. copyDataFromCurrentUser fills id, email, name, phone
 * and photo from the current user and the admin flag from the current circle, and setters then
 * override single values. Password, uid, token and notification settings are set only through
 * their setters.
 */
package ru.gs.geotasks.rest.send;

import android.util.Log;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.settings.NotificationsSettings;
import ru.gs.geotasks.tables.JCurrentUser;

public class UserDataForSend {
    public Long id;
    public String email;
    public String internalName;
    public Boolean admin;
    public String password;
    public String phone;
    public UserPhotoData photo;
    public String uid;
    public String token;
    public NotificationsSettings notifications;

    public void copyDataFromCurrentUser(JCurrentUser currentUser){
        Log.d("PUSH_RULES", "copyDataFromCurrentUser");

        id = currentUser.id;
        email = currentUser.email;
        internalName = currentUser.getInternalName();
        // Admin comes from the currently selected circle, not from the user, so the result depends
        // on which circle is active at call time.
        admin = MyApp.getCurrentCircle().isAdmin();
        phone = currentUser.phone;
        // Without a photo the photo field keeps its previous value; with one, only the id and name
        // are sent, with no uuid.
        if(currentUser.photo != null)
        photo = new UserPhotoData(Long.valueOf(currentUser.photo.id), null, currentUser.photo.name);
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setName(String name) {
        this.internalName = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoto(UserPhotoData photo) {
        this.photo = photo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIdToken(String token) {
        this.token = token;
    }

    public void setNotifications(NotificationsSettings settings){
        this.notifications = settings;
    }
}
