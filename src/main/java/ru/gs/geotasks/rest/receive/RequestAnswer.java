/*
 * Gson model holding only the request status string.
 */
package ru.gs.geotasks.rest.receive;

import com.google.gson.annotations.SerializedName;

public class RequestAnswer {

    @SerializedName("status")
    private String mRequestStatus;

    public String getRequestStatus() {
        return mRequestStatus;
    }
}
