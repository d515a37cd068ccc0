package ru.gs.geotasks.nav;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.container.ContentFragment;

/**
 * Base of the screens that host ContentFragments in R.id.container. A sub-screen calls
 * setUpDrawer(false) after setContentView and gets the up arrow, which acts as back; the main
 * screen calls setUpDrawer(true) and gets the navigation drawer of its layout. Back goes to the
 * content fragment first.
 */
public abstract class DeepNavigationActivity extends BaseActivity implements ContentFragment.HostNavigation {

    protected NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * With a drawer, the layout must hold the NavigationDrawerFragment as R.id.navigation_drawer
     * inside the DrawerLayout R.id.navigation_drawer_layout.
     */
    public void setUpDrawer(boolean withDrawer) {
        if (withDrawer) {
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.navigation_drawer_layout));
        } else {
            mNavigationDrawerFragment = null;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean isDrawerOpen() {
        return mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen();
    }

    @Override
    public void invalidateActionBar() {
        supportInvalidateOptionsMenu();
    }

    /**
     * A null title keeps the one shown; the subtitle is always replaced, so null clears it.
     */
    @Override
    public void setContentTitle(CharSequence title, CharSequence subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            actionBar.setSubtitle(subTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a drawer the home button is the up arrow.
        if (item.getItemId() == android.R.id.home && mNavigationDrawerFragment == null) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof ContentFragment && ((ContentFragment) fragment).backButtonPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
