/*
 * Turns the SET_OBSERVABLE_USERS command plus a list of user ids into the JSON text that
 * WebSocketManagement sends over the socket.
 */
package ru.gs.geotasks.users.ws;

import com.google.gson.Gson;

import java.util.List;

public class WsConnectData
{
    public String command = "SET_OBSERVABLE_USERS";
    private List<Long> data;

    public WsConnectData(List<Long> userIds) {
        this.data = userIds;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<Long> getData() {
        return data;
    }

    public void setData(List<Long> userIds) {
        this.data = userIds;
    }

    @Override
    public String toString() {
        // Gson writes the command and data fields; a null or empty id list yields null instead of
        // JSON.
        String s = null;
        if(data != null && data.size() > 0) {
            Gson gson = new Gson();
            s = gson.toJson(this);
        }
        return s;

    }
}
