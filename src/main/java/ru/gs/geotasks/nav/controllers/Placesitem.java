/*
 * Drawer entry that opens PlacesFragment, with its FragmentInfo built from "places". It has no
 * label key and a zero action resource, shows the location icon and takes its title from
 * R.string.title_places.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;
import ru.gs.geotasks.places.PlacesFragment;

public class Placesitem extends MenuItem {

    /**
     * Fixed drawer index 4, one of the *_POSITION_IN_MENU constants (0, 2, 3, 4, 5) the entries
     * declare.
     */
    public static final int PLACES_POSITION_IN_MENU = 4;

    FragmentInfo fragmentInfo;

    public Placesitem(Context context) {
        super(context);
        fragmentInfo = new FragmentInfo("places", PlacesFragment.class);
    }

    public String getTitle() {
        return context.getResources().getString(R.string.title_places);
    }

    @Override
    public String getLabelKey() {
        return null;
    }

    public int getIconRes() {
        return R.drawable.ic_location_on_black_24px;

    }

    public int getActionRes() {return 0;}

    @Override
    public FragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }
}
