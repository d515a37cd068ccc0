/*
 * Shows MyLocalPoint items in the same points list, reading coordinates and time from the wrapped
 * tracker location.
 */
package ru.gs.geotasks.user.track;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

public class AdapterForPointsListGodMode extends BaseAdapterForPointsList<MyLocalPoint> {

    public AdapterForPointsListGodMode(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public LatLng getLatLngByPosition(int position) {
        MyLocalPoint point = getItem(position);
        return new LatLng(point.getLat(), point.getLng());
    }

    @Override
    public String getAddressByPosition(int position) {
        // The address column gets the multi-field description from getInfo, so these rows show raw
        // fix data rather than a street address.
        return getItem(position).getInfo();
    }

    @Override
    public long getTimeInMillisByPosition(int position) {
        return getItem(position).getTimeInMillis();
    }
}
