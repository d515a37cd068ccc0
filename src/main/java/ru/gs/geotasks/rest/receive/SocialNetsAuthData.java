/*
 * Result of a VK or Facebook mobile login: a created flag and a nested token object.
 */
package ru.gs.geotasks.rest.receive;

import com.google.gson.annotations.SerializedName;

public class SocialNetsAuthData {

    @SerializedName("created")
    private boolean mCreated;

    @SerializedName("token")
    private TokenData mTokenData;

    /**
     * Each getter dereferences the nested token object, so a reply without token fails here.
     */
    public String getToken() {
        return mTokenData.mToken;
    }

    public String getRefreshToken() {
        return mTokenData.mRefreshToken;
    }

    public int getTtl() {
        return mTokenData.mTtl;
    }

    private class TokenData {

        @SerializedName("refreshToken")
        private String mRefreshToken;

        @SerializedName("token")
        private String mToken;

        @SerializedName("ttl")
        private int mTtl;
    }

}
