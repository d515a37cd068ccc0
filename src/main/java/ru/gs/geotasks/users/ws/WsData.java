/*
 * Value of one position report, filled by Gson; the fields have no setters and stay at 0 when the
 * JSON omits them.
 */
package ru.gs.geotasks.users.ws;

/**
 * One user's new position in a USERS_UPDATES message: {"userId":1,"lat":55.7,"lon":37.6,"date":ms}.
 */
public class WsData {
    private long userId;
    private double lat;
    private double lon;
    private long date;

    public long getUserId() {
        return userId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getDate() {
        return date;
    }
}
