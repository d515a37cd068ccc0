/*
 * Drawer entry that opens HistoryFragment, with its FragmentInfo built from "history". It has no
 * label key, shows the assessment icon and has a zero action resource.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.history.HistoryFragment;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;

public class HistoryItem extends MenuItem {
    FragmentInfo fragmentInfo;

    public HistoryItem(Context context) {
        super(context);
        // Made once here, so the same FragmentInfo is returned from every getFragmentInfo() call.
        fragmentInfo = new FragmentInfo("history", HistoryFragment.class);
    }

    public String getTitle() {
        return context.getResources().getString(R.string.title_history);
    }

    @Override
    public String getLabelKey() {
        return null;
    }

    public int getIconRes() {
        return R.drawable.ic_assessment_black_24px;

    }

    public int getActionRes() {return 0;}

    @Override
    public FragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }
}
