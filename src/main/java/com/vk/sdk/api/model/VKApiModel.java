/*
 * Base for Parcelable API models whose parse passes itself and a JSON object to
 * ParseUtils.parseViaReflection and returns that result.
 */
package com.vk.sdk.api.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKApiModel implements Parcelable {


    public VKApiModel parse(JSONObject response) throws JSONException {
        return ParseUtils.parseViaReflection(this, response);
    }
}
