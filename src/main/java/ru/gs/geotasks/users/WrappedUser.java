/*
 * Pairs a user from the server with the forms the map and list need: a LatLng for clustering and
 * an android Location that also carries the report time. Both are derived once in the constructor.
 * setPosition can later replace the LatLng but never touches location or the user. Dates and the
 * track launch read the user's own location record each time.
 */
package ru.gs.geotasks.users;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

import ru.gs.commonlist.adapter.DisplayableItem;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.map.TrackMapActivity;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.track.MapListFragmentForTrack;
import ru.gs.geotasks.user.track.PointsForTrack;
import ru.gs.geotasks.utils.DateFormatter;

/**
 * A circle member as the users' list and map show it: the user with the position taken from his
 * last reported location. A user that never reported one (no location or date 0) has a null
 * position and location.
 */
public class WrappedUser implements OwnClusterItem, DisplayableItem {

    private JUser user;
    private LatLng position;
    public Location location;

    public WrappedUser(JUser user) {
        this.user = user;
        // A location with date 0 is treated as absent: lat 55.7, lon 37.6 with date 0 leaves both
        // position and location null.
        if (user.location != null && user.location.date != 0) {
            position = new LatLng(user.location.lat, user.location.lon);
            location = new Location("");
            location.setLatitude(user.location.lat);
            location.setLongitude(user.location.lon);
            location.setTime(user.location.date);
        }
    }

    public JUser getUser() {
        return user;
    }

    public long getUserId() {
        return user.getId();
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public void setPosition(LatLng latLng) {
        // Only the clustering position changes; location and the user's data keep the reported
        // values.
        position = latLng;
    }

    /**
     * Time of the last reported location in ms, 0 when there is none.
     */
    public long getLastLocationDate() {
        // Reads the raw date rather than the constructor's result. It is 0 both with no location
        // and with a date-0 one, and callers treat the two alike.
        return user.location != null ? user.location.date : 0;
    }

    /**
     * "5 minutes ago"-style text for the last reported location, or the "no data" text.
     */
    public String getLastKnownLocationDate(Context context) {
        if (getLastLocationDate() == 0) {
            return context.getString(R.string.data_does_not_exist);
        }
        return DateFormatter.getRelativeDateTime(getLastLocationDate());
    }

    /**
     * Opens the user's track for the day of his last location (today when there is none), with
     * the points already loaded, or null to have the track screen load them.
     */
    public void openUserTrack(Context context, ArrayList<PointsForTrack.MyPoint> track) {
        long trackDay = 0;
        // Truncated to local midnight of the report's day, so a report at 23:50 and one at 00:10
        // open two different days.
        if (getLastLocationDate() != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getLastLocationDate());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            trackDay = calendar.getTimeInMillis();
        }
        Intent intent = new Intent(context, TrackMapActivity.class)
                .putExtra(MapListFragmentForTrack.USER_ID, user.getId())
                .putExtra(MapListFragmentForTrack.TRACK_DATE, trackDay)
                .putExtra(MapListFragmentForTrack.USER_NAME, user.getName())
                .putParcelableArrayListExtra(MapListFragmentForTrack.USER_TRACK, track);
        context.startActivity(intent);
    }

    @Override
    public String toString() {
        return user.getName();
    }
}
