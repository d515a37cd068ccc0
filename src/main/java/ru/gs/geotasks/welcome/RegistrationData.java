/*
 * Holds the values typed into a registration form, plus the device's last known position taken
 * when the object is built. Name, organisation, email, password, repeated password and
 * registration key each have a getter and a setter. The location is filled only in the
 * constructor. Most getters and setName write a debug log line tagged with this object's
 * toString().
 */
package ru.gs.geotasks.welcome;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.MyApp;

public class RegistrationData {
    private String name;
    private String orgName;
    private String email;
    private String password;
    private String rePassword;
    private String regKey;
    private LocationInfo location;

    public RegistrationData(String name, String orgName, String email, String password, String rePassword) {
        this.name = name;
        this.orgName = orgName;
        this.email = email;
        this.password = password;
        this.rePassword = rePassword;

        // MyApp.getLastKnownLocation can return null, and location then stays null rather than
        // holding zero coordinates.
        Location myPosition = MyApp.getLastKnownLocation();
        if (myPosition != null) {
            location = new LocationInfo(new LatLng(myPosition.getLatitude(), myPosition.getLongitude()));
        }
    }

    public String getRegKey() {
        return regKey;
    }

    public void setRegKey(String regKey) {
        this.regKey = regKey;
    }

    public String getOrgName() {
        // The log tag is toString() and the message names the accessor; getName logs itself as
        // getUserName.
        Log.d(toString(), "getOrgName");
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEmail() {
        Log.d(toString(), "getEmail");
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        Log.d(toString(), "getPassword");
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRePassword() {
        Log.d(toString(), "getRePassword");
        return rePassword;
    }

    public void setRePassword(String rePassword) {
        this.rePassword = rePassword;
    }

    public String getName() {
        Log.d(toString(), "getUserName");
        return name;
    }

    public void setName(String name) {
        Log.d(toString(), "setName");
        this.name = name;
    }


    /**
     * This is an inner non-static class, so each instance is tied to its enclosing
     * RegistrationData. It copies latitude and longitude from the LatLng into plain doubles.
     */
    public class LocationInfo {
        public double lat;
        public double lon;

        public LocationInfo(LatLng latLng) {
            this.lat = latLng.latitude;
            this.lon = latLng.longitude;
        }
    }
}
