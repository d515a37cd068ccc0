/*
 * Profile row at the top of the drawer that opens ProfileFragment, with its FragmentInfo built
 * from "profile". It implements MenuRow directly, not through MenuItem, so it keeps its own
 * context and answers every row question itself. The row type is ACCOUNT, with no subtitle, no
 * label, and zero icon and action resources.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuRow;
import ru.gs.geotasks.nav.list.RowType;
import ru.gs.geotasks.user.profile.ProfileFragment;

public class ProfileItem implements MenuRow {

    public static final int PROFILE_POSITION_IN_MENU = 0; // position of ProfileItem in menu

    /**
     * Kept only to read the title string, which is looked up on each getTitle() call.
     */
    Context mContext;
    FragmentInfo fragmentInfo;

    public ProfileItem(Context context) {
        mContext = context;
        fragmentInfo = new FragmentInfo("profile", ProfileFragment.class);
    }

    @Override
    public RowType getType() {
        return RowType.ACCOUNT;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.title_profile);
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public boolean hasLabel() {
        // No label, and getLabelKey returns null to match.
        return false;
    }

    @Override
    public String getLabelKey() {
        return null;
    }

    @Override
    public int getIconRes() {
        return 0;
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
