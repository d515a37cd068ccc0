/*
 * Holds a social network login result (access token, user id, expiry and email) as a request body
 * whose JSON keys are snake_case through SerializedName.
 */
package ru.gs.geotasks.rest.send;

import com.google.gson.annotations.SerializedName;

public class SocialApiData
{
    @SerializedName("email")
    private String mEmail;
    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("user_id")
    private String mUserId;
    @SerializedName("expires_in")
    private Integer mExpiresIn;

    /**
     * Arguments come in a different order from the fields: access token first, then email, user id
     * and expiry.
     */
    public SocialApiData(String accessToken, String email, String userId, Integer expiresIn)
    {
        mAccessToken = accessToken;
        mUserId = userId;
        mExpiresIn = expiresIn;
        mEmail = email;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public Integer getExpiresIn()
    {
        return mExpiresIn;
    }

    public String getEmail()
    {
        return mEmail;
    }
}
