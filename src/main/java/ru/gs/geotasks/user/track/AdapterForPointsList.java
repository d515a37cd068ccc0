/*
 * Feeds a points list with PointsForTrack.MyPoint items, turning each into the map coordinate,
 * address text and time that the base adapter and the map code ask for by row position.
 */
package ru.gs.geotasks.user.track;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.R;

public class AdapterForPointsList extends BaseAdapterForPointsList<PointsForTrack.MyPoint> {


    public AdapterForPointsList(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public LatLng getLatLngByPosition(int position) {
        PointsForTrack.MyPoint point = getItem(position);
        return new LatLng(point.lat, point.lng);
    }

    public String getAddressByPosition(int position) {
        PointsForTrack.MyPoint point = getItem(position);
        if (point.address != null) {
            return point.address;
        } else {
            // A point with no address shows the localized unknown-address text instead of an empty
            // row.
            return context.getString(R.string.track_point_address_unknown);
        }
    }

    public long getTimeInMillisByPosition(int position) {
        return getItem(position).data;
    }

}
