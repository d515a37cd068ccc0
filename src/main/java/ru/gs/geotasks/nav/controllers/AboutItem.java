/*
 * Drawer entry that opens AboutFragment, with its FragmentInfo built from "about". It has no label
 * key and a zero action resource. Its title is read from string resources, and the FragmentInfo
 * made once in the constructor is returned on every call.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.about.AboutFragment;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;

public class AboutItem extends MenuItem {

    FragmentInfo fragmentInfo;

    /**
     * The FragmentInfo is built a single time, so every getFragmentInfo() call returns the same
     * object.
     */
    public AboutItem(Context context) {
        super(context);
        fragmentInfo = new FragmentInfo("about", AboutFragment.class);
    }

    @Override
    public String getTitle() {
        return context.getResources().getString(R.string.title_about_program);
    }

    @Override
    public String getLabelKey() {
        return null;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_info_black_24px;
    }

    @Override
    public int getActionRes() {
        return 0;
    }

    @Override
    public FragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }
}
