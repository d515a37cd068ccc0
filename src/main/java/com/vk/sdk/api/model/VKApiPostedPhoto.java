/*
 * A photo model that parses exactly as its parent does, returns itself as this subtype and reports
 * the type posted_photo.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

/**
 * Photo info
 */
public class VKApiPostedPhoto extends VKApiPhoto {

    @Override
    public VKApiPostedPhoto parse(JSONObject o) {
        super.parse(o);
        return this;
    }

    @Override
    public String getType() {
        return "posted_photo";
    }
}
