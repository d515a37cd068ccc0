/*
 * Shows the organisation's area by answering MapActivity's hooks: camera setup and polygon drawing
 * are both switched on, and the two bound corners are read from the starting intent.
 */
package ru.gs.geotasks.user;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.R;
import ru.gs.geotasks.map.MapActivity;

/**
 * The map area of the organisation, between the two corners that JOrganization puts in the
 * extras "first_point" and "second_point".
 */
public class UserOrgMap extends MapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.organization_map_title);
    }

    @Override
    public boolean needSetUpMapCamera() {
        return true;
    }

    @Override
    public boolean needDrawPolygon() {
        return true;
    }

    @Override
    public LatLng getFirstBoundCoordinate() {
        // Null when the intent carries no such extra.
        return getIntent().getParcelableExtra("first_point");
    }

    @Override
    public LatLng getSecondBoundCoordinate() {
        return getIntent().getParcelableExtra("second_point");
    }
}
