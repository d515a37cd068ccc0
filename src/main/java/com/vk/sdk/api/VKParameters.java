package com.vk.sdk.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion order is kept, so parameters are iterated in the order they were put.
 */
public class VKParameters extends LinkedHashMap<String, Object> implements Serializable {

    /** Create new Map instance */
    public VKParameters() {
    }

    /** Create new Map instance and fill it
     *
     * @param from map which will be copied into this map
     */
    public VKParameters(Map<String, Object> from) {
        super(from);
    }
}
