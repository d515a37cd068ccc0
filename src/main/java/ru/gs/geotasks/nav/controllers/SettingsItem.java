/*
 * Drawer entry that opens BaseSettingsFragment, with its FragmentInfo built from "settings". It
 * has no label key and a zero action resource, and its title comes from R.string.title_settings.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;
import ru.gs.geotasks.settings.BaseSettingsFragment;

public class SettingsItem extends MenuItem {
	
    FragmentInfo fragmentInfo;

    public SettingsItem(Context context) {
        super(context);
        // Built once, so every getFragmentInfo() call returns this same instance.
        fragmentInfo = new FragmentInfo("settings", BaseSettingsFragment.class);
    }

    public String getTitle() {
		return context.getResources().getString(R.string.title_settings);
	}

    @Override
    public String getLabelKey() {
        return null;
    }

    public int getIconRes() {
		return R.drawable.ic_settings_black_24px; 
	}
	
	public int getActionRes() {return 0;}
	
	public FragmentInfo getFragmentInfo() {
		return fragmentInfo; 
	}
}
