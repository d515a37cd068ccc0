/*
 * Gson model of an email check: an exists flag and an optional matching user card.
 */
package ru.gs.geotasks.rest.receive;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckEmailDTO implements Serializable {

    @SerializedName("exist")
    private boolean mExist;

    @SerializedName("user")
    private UserCard mUser;

    public boolean isExists() {
        return mExist;
    }

    /**
     * Returns null instead of throwing when no user object was deserialized.
     */
    public String getUserName() {
        return mUser != null ? mUser.getName() : null;
    }

    class UserCard {

        @SerializedName("name")
        private String mName;

        public String getName() {
            return mName;
        }
    }
}
