/*
 * Sugar ORM record of one position fix: latitude, longitude and a date value, all three marked
 * @Expose for Gson.
 */
package ru.gs.geotasks.tables;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

public class UserLocation extends SugarRecord<UserLocation>
{

    @Expose
    private double lat;
    @Expose
    private double lon;
    @Expose
    private long date;

    public UserLocation()
    {
    }

    public UserLocation(double lat, double lon, long date)
    {
        this.lat = lat;
        this.lon = lon;
        this.date = date;
    }
}
