package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.customers.CustomersFragment;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;

/**
 * Drawer entry that opens CustomersFragment. The resource title is also the first FragmentInfo
 * argument, and it sets a zero action resource.
 */
public class CustomersItem extends MenuItem {
	
	public static final String LABEL_KEY = "customers_item_key";
	
	FragmentInfo fragmentInfo;

	public CustomersItem(Context context) {
        super(context);
        // The title is read here, once, after super(context), and it stays in fragmentInfo.
        fragmentInfo = new FragmentInfo(getTitle(), CustomersFragment.class);
    }

	public String getTitle() {
		return context.getResources().getString(R.string.title_customers);
	}

    @Override
    public boolean hasLabel() {
        // Returns false even though getLabelKey still hands out LABEL_KEY, so the key exists while
        // the row reports no label.
        return false;
    }

    @Override
    public String getLabelKey() {
        return LABEL_KEY;
    }

    public int getIconRes() {
		return R.drawable.ic_business_black_24px; 
	}
	
	public int getActionRes() {return 0;}
	
	public FragmentInfo getFragmentInfo() {
		return fragmentInfo; 
	}

}
