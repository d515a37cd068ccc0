/*
 * Drawer entry whose FragmentInfo points at ContentFragment itself, built from "map".
 * ContentFragment's getTitle and getSubTitle both return null, so that screen passes null title
 * text to the host.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.container.ContentFragment;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;

public class MapItem extends MenuItem {

    FragmentInfo fragmentInfo;

    public MapItem(Context context) {
        super(context);
        fragmentInfo = new FragmentInfo("map", ContentFragment.class);
    }

    public String getTitle() {
        return context.getResources().getString(R.string.title_map);
    }

    @Override
    public String getLabelKey() {
        return null;
    }

    public int getIconRes() {
        // Uses the platform-style map drawable, while the other entries use *_black_24px icons.
        return R.drawable.ic_menu_map;

    }

    public int getActionRes() {return 0;}

    @Override
    public FragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }
}
