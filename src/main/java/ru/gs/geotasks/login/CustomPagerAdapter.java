/*
 * Backs a ViewPager with a list of fragment instances that the owner adds and removes at run time.
 * Page order is list order. getItemPosition maps a fragment to its current index, so pages shift
 * correctly after a removal once notifyDataSetChanged is called.
 */
package ru.gs.geotasks.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of fragments that the screen grows and trims as the user goes along. After
 * adding or removing, the caller calls notifyDataSetChanged.
 */
public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the instances themselves; getItem hands out these same objects and does not create new
     * ones.
     */
    private final List<Fragment> mFragments = new ArrayList<>();

    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFrag(Fragment fragment) {
        mFragments.add(fragment);
    }

    public void removeFrag(int position) {
        // Every later page moves down one position.
        mFragments.remove(position);
    }

    /**
     * Position of the first page of the given class, or -1 when there is none.
     */
    public int getFragOrdinalNumber(Class<? extends Fragment> fragmentClass) {
        for (int i = 0; i < mFragments.size(); i++) {
            // Compares exact classes, so a subclass of fragmentClass does not match.
            if (mFragments.get(i).getClass().equals(fragmentClass)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * A page no longer in the list is reported gone, so the pager drops it on
     * notifyDataSetChanged instead of keeping a removed fragment.
     */
    @Override
    public int getItemPosition(Object object) {
        int position = mFragments.indexOf(object);
        // A page still present reports its new index, which keeps it in place after an earlier
        // page was removed.
        return position == -1 ? PagerAdapter.POSITION_NONE : position;
    }
}
