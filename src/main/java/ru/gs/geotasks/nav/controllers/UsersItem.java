/*
 * Drawer entry that opens UsersFragment, with its FragmentInfo built from "users". It has no label
 * key and a zero action resource, and its title comes from R.string.title_users.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;
import ru.gs.geotasks.users.UsersFragment;

public class UsersItem extends MenuItem {
	
	/**
	 * Fixed drawer index 2, among the *_POSITION_IN_MENU values 0, 2, 3, 4 and 5 the entries
	 * declare.
	 */
	public static final int USERS_POSITION_IN_MENU = 2;
	
	FragmentInfo fragmentInfo;

	public UsersItem(Context context) {
        super(context);
        fragmentInfo = new FragmentInfo("users", UsersFragment.class);
    }

	public String getTitle() {
		return context.getResources().getString(R.string.title_users);
	}

    @Override
    public String getLabelKey() {
        return null;
    }

    public int getIconRes() {
		return R.drawable.ic_person_black_24dp; 
	}
	
	public int getActionRes() {return 0;}
	
	public FragmentInfo getFragmentInfo() {
		return fragmentInfo; 
	}

}
