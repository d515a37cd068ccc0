/*
 * Top-level websocket message; its fields are filled by reflection and read only through the
 * getters.
 */
package ru.gs.geotasks.users.ws;

import java.util.List;

/**
 * A message from the users' websocket, parsed by Gson: {"message":"USERS_UPDATES","data":[...]}.
 * The message field tells the kind; data is null when the message carries none.
 */
public class WsUpdateData {
    private String message;
    /**
     * Null when the JSON has no data key, so callers must check before iterating.
     */
    private List<WsData> data;

    public String getMessage() {
        return message;
    }

    public List<WsData> getData() {
        return data;
    }
}
