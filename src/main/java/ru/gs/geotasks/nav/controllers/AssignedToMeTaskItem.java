/*
 * Drawer entry for IssuesFragment that shows a label tracked under LABEL_KEY. The title string
 * from resources is also used as the first FragmentInfo argument, together with an empty Bundle.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;
import android.os.Bundle;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issues.IssuesFragment;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;

public class AssignedToMeTaskItem extends MenuItem {
	
	public static final int ISSUES_POSITION_IN_MENU = 5;
	public static final String LABEL_KEY = "assigned_to_me_task_item_key";
	
	FragmentInfo fragmentInfo;

	public AssignedToMeTaskItem(Context context) {
        super(context);
        Bundle bundle = new Bundle();
        // getTitle() runs here, after super(context), so the title text is read once and kept in
        // fragmentInfo. A later change of the resource string does not reach it.
        fragmentInfo = new FragmentInfo(getTitle(), IssuesFragment.class, bundle);
    }

	public String getTitle() {
		return context.getResources().getString(R.string.title_tasks); 
	}

    @Override
    public boolean hasLabel() {
        // True here, unlike most entries, so LABEL_KEY is the one used for this row's label.
        return true;
    }

    @Override
    public String getLabelKey() {
        return LABEL_KEY;
    }

    public int getIconRes() {
		return R.drawable.ic_assignment_black_24px; 
	}
	
	public int getActionRes() {return 0;}
	
	public FragmentInfo getFragmentInfo() {
		return fragmentInfo; 
	}
}
