/*
 * Shows the drawer's menu list, turns a tapped row into a selection that is saved to preferences
 * and reported to the host activity, and swaps the content fragment in the container. Content
 * swaps are built as fragment transactions and queued in pendingTransactions with their target
 * FragmentInfo. executePendingTransaction commits them and moves mLastTab, which lets a swap wait
 * until the drawer has finished closing. The host must call setUp before the drawer toggle, title
 * or lock methods are used. Local broadcasts, received between onResume and onPause, rebuild the
 * menu or refresh its first row, and switching circles clears the content fragments before
 * reselecting.
 */
package ru.gs.geotasks.nav;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.circle.CircleActivity;
import ru.gs.geotasks.invite.outgoingRequests.OutgoingRequestsActivity;
import ru.gs.geotasks.nav.container.ContentFragment;
import ru.gs.geotasks.nav.controllers.AboutItem;
import ru.gs.geotasks.nav.controllers.ProfileItem;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItemsAdapter;
import ru.gs.geotasks.nav.list.MenuNotifier;
import ru.gs.geotasks.nav.list.MenuRow;
import ru.gs.geotasks.nav.list.MenuRowFactory;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.UserCircleData;
import ru.gs.geotasks.user.profile.ProfileFragment;
import ru.gs.geotasks.utils.FabricManager;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements MenuItemsAdapter.OnMenuItemClickListener {
    public static final String UPDATE_PHOTO = "update_photo";
    /**
     * Action of the local broadcast handled by UpdateMenuRows, which rebuilds the menu and
     * reselects the stored position.
     */
    public static final String UPDATE_MENU = "update_menu";
    /**
     * Boolean extra on the UPDATE_MENU broadcast; when true, content fragments are cleared before
     * the menu is rebuilt, so the reselection creates fresh ones.
     */
    public static final String KEY_CIRCLE_CHANGED = "KEY_CIRCLE_CHANGED";

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Both receivers are registered in onResume and unregistered in onPause, so broadcasts sent
     * while paused are not seen.
     */
    TrackerReceiver trackerReceiver = new TrackerReceiver();
    UpdateMenuRows updateMenuRows = new UpdateMenuRows();
    private MenuItemsAdapter menuAdapter;
    /**
     * Tab whose fragment is currently in the container; it changes only when a queued transaction
     * is committed, not when one is prepared.
     */
    private FragmentInfo mLastTab;
    private RecyclerView mDrawerRecyclerView;
    private View mFragmentContainerView;
    /**
     * -1 means no row has been selected yet; hasSelectedPosition tests for it.
     */
    private int mCurrentSelectedPosition = -1;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * FIFO queue of (transaction, target tab) pairs waiting to be committed; a pair with a null
     * tab commits without moving mLastTab.
     */
    private ConcurrentLinkedQueue<Pair<FragmentTransaction, FragmentInfo>> pendingTransactions;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mLastTab != null) {
            mLastTab.getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean hasSelectedPosition() {
        return mCurrentSelectedPosition != -1;
    }

    public int getSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTransactions = new ConcurrentLinkedQueue<>();
        setRetainInstance(true);
        menuAdapter = new MenuItemsAdapter(this, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", 2));
        menuListItemsCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerRecyclerView = (RecyclerView) view.findViewById(R.id.menu_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mDrawerRecyclerView.setLayoutManager(linearLayoutManager);
        mDrawerRecyclerView.setAdapter(menuAdapter);
        setItemChecked(mCurrentSelectedPosition);
        dataActualize();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        dataActualize();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateMenuRows, new IntentFilter(UPDATE_MENU));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(trackerReceiver, new IntentFilter("tracker"));
        menuAdapter.registerReceiver();
        Log.d("NotificationDrawer", "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateMenuRows);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(trackerReceiver);
        Log.d("NotificationDrawer", "onPause");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        menuAdapter.unRegisterReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen() && getSupportActionBar().getDisplayOptions() != ActionBar.DISPLAY_SHOW_CUSTOM) {
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Stores the drawer container view and layout, then enables the home button so the toggle
        // can react to it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, GravityCompat.START);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Commits swaps that were queued while the drawer was open, so the new content is
                // put in only once the drawer is fully closed.
                executePendingTransaction();
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Posted so the indicator is synced after the drawer layout has been laid out rather than
        // during setUp.
        mDrawerLayout.post(() -> mDrawerToggle.syncState());
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void setDrawerIndicatorEnabled(boolean useDrawerIndicator) {
        mDrawerToggle.setDrawerIndicatorEnabled(useDrawerIndicator);
    }

    public boolean isDrawerOpen() {
        // Stays false until setUp has supplied a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void lockDrawer(boolean lock) {
        // Does nothing before setUp; locking keeps the drawer closed and blocks opening it by
        // swipe.
        if (mDrawerLayout != null) {
            if (lock) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles clicks on the Home/Up button.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        // The title gets a green color up to the first space, or over the whole name when it has
        // no space, and is scaled 1.2 times; for a name "Ab Cd" green covers indices 0 to 2, that
        // is "Ab".
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        SpannableString s = new SpannableString(getString(R.string.app_name));

        if (getString(R.string.app_name).contains(" ")) {
            int indexOfFirstSpace = s.toString().indexOf(" ");
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.title_green)), 0, indexOfFirstSpace, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.title_green)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(s);
        actionBar.setSubtitle(null);
    }

    private ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void dataActualize() {
        // Only adapter row 0 is rebound; lifecycle callbacks and TrackerReceiver use this to
        // refresh that row.
        menuAdapter.notifyItemChanged(0);
    }

    protected void selectItem(int position) {
        selectItem(position, true);
    }

    protected void selectItem(int position, boolean necessaryToCloseDrawer) {
        // Steps run in order: the position is committed synchronously to preferences, the check
        // mark moves, the drawer may close, then the host receives the tab to show.
        MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", position).commit();
        // Must be set before necessaryToShowBlockFragment is called below, because that method
        // reads the row at mCurrentSelectedPosition.
        mCurrentSelectedPosition = position;
        if (mDrawerRecyclerView != null) {
            setItemChecked(position);
        }
        if (mDrawerLayout != null && necessaryToCloseDrawer) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // Without a host, for example after onDetach, the position is still stored and checked but
        // no content is requested.
        if (mCallbacks != null) {
            FragmentInfo fragmentInfo;
            if (necessaryToShowBlockFragment()) {
                fragmentInfo = MenuRowFactory.getBlockFragmentInfo();
            } else {
                fragmentInfo = menuAdapter.getMenuItem(position).getFragmentInfo();
                if (fragmentInfo.clss != null) {
                    // Class.toString gives "class a.b.Foo"; splitting on dots yields "class a",
                    // "b" and "Foo", so the metric gets "Foo".
                    String[] fragmentNameMas = fragmentInfo.clss.toString().split("\\.");
                    FabricManager.sendMetric("onClick menu", "fragment", fragmentNameMas[fragmentNameMas.length - 1]);
                }
            }
            mCallbacks.onNavigationDrawerItemSelected(position, fragmentInfo, necessaryToCloseDrawer);
        }
    }

    private boolean isCurrentCircleBlocked() {
        // A current circle id with no matching circle is treated as blocked, so the block screen
        // is shown.
        JCircle circle = JCircle.getCircleById(MyApp.getCurrentCircleId());
        return circle != null ? circle.isBlocked() : true;
    }

    private void setItemChecked(int position) {
        menuAdapter.setItemChecked(position);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, FragmentInfo fragmentInfo, final boolean necessaryToCloseDrawer);
    }

    public void menuListItemsCreate() {
        // Rows come from MenuRowFactory for the current activity; in onCreate this relies on the
        // activity already being attached.
        List<MenuRow> menuRows = MenuRowFactory.getMenuRows(getActivity());
        menuAdapter.addAll(menuRows);
    }

    /**
     * With a closing drawer, the transaction is built on the main thread and committed only once
     * the drawer is no longer open; if it is still open, onDrawerClosed commits it later. Without
     * a closing drawer it is built and committed at once.
     */
    protected void changeContent(FragmentInfo newTab, boolean isDrawerWillBeClosed) {
        if (isDrawerWillBeClosed) {
            // Reference comparison: choosing the tab that is already shown queues nothing.
            if (mLastTab != newTab) {
                prepareTransactionToChangeLastTab(newTab);
                if (!isDrawerOpen()) {
                    // The commit is posted to a later turn of the main loop, and skipped if the
                    // fragment has been detached by then.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (isAdded()) {
                            executePendingTransaction();
                        }
                    });
                }
            }
        } else {
            // Reselecting the current tab queues nothing here, but executePendingTransaction still
            // flushes any earlier queued swaps.
            prepareTransactionToChangeLastTab(newTab);
            executePendingTransaction();
        }
    }

    private void prepareTransactionToChangeLastTab(FragmentInfo newTab) {
        prepareTransactionToChangeLastTab(newTab, false);
    }

    private void prepareTransactionToChangeLastTab(FragmentInfo newTab, boolean changeAnywhere) {
        // changeAnywhere skips the same-tab check; onCircleClick uses it to rebuild the current
        // tab after its fragment was dropped.
        if (!changeAnywhere && mLastTab == newTab) {
            return;
        }

        FragmentManager sfm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = sfm.beginTransaction();
        // The fragment now in the container may be a different instance from mLastTab's, for
        // example one restored by the fragment manager.
        Fragment retainedFragment = sfm.findFragmentById(R.id.container);

        if (retainedFragment != null) {
            // When the container holds the same class as the last tab, mLastTab adopts that
            // instance and detaches it so it can be reattached later; any other fragment is
            // removed instead.
            if (mLastTab != null && mLastTab.getFragment() != null && retainedFragment.getClass().toString().equals(mLastTab.getFragment().getClass().toString())) {
                if (mLastTab.getFragment() != retainedFragment) {
                    mLastTab.setFragment((ContentFragment) retainedFragment);
                }
                ft.detach(mLastTab.getFragment());
            } else {
                ft.remove(retainedFragment);
            }
        }

        if (newTab != null) {
            // A tab is instantiated and added under its tag the first time it is shown, and later
            // only reattached.
            if (newTab.getFragment() == null) {
                newTab.instantiateFragment(getActivity());
                ft.add(R.id.container, newTab.getFragment(), newTab.getTag());
            } else {
                ft.attach(newTab.getFragment());
            }
        }
        // Only queued; nothing reaches the container until executePendingTransaction commits it.
        pendingTransactions.add(new Pair<>(ft, newTab));
    }

    public void executePendingTransaction() {
        // After the state is saved a commit would throw, so the queue is left intact and committed
        // on a later call such as the next drawer close.
        if (!getActivity().getSupportFragmentManager().isStateSaved()) {
            while (!pendingTransactions.isEmpty()) {
                // Pairs are drained in queue order, so a clearing transaction queued first commits
                // before the new tab's transaction.
                Pair<FragmentTransaction, FragmentInfo> current = pendingTransactions.remove();
                if (current.second != null) {
                    mLastTab = current.second;
                }
                if (current.first != null) {
                    current.first.commit();
                }
            }
        }
    }

    public void recreateMenu() {
        // Rows are rebuilt and the stored position, default 2, is reselected without closing the
        // drawer, so the host is asked to show that row's content again.
        menuListItemsCreate();
        mCurrentSelectedPosition = MyApp.getInstance().getDefaultPreferences().getInt("selected_position", 2);
        menuAdapter.updateCirclesList();
        selectItem(mCurrentSelectedPosition, false);
    }

    public boolean backButtonPressed() {
        // False before any tab is shown; otherwise the current tab's fragment decides whether it
        // consumed the press.
        return mLastTab != null && mLastTab.getFragment().backButtonPressed();
    }

    @Override
    public void onMenuItemClick(int position) {
        selectItem(position);
    }

    @Override
    public void onCircleClick(JCircle circle) {
        // Tapping the circle that is already current opens CircleActivity instead of switching.
        if (MyApp.getCurrentCircleId() != circle.getId()) {
            UserCircleData oldCircleData = MyApp.getCurrentCircle();
            UserCircleData newCircleData = null;
            for (UserCircleData circleData : MyApp.getAccount().getCircles()) {
                if (circleData.getCircleId() == circle.getId()) {
                    newCircleData = circleData;
                    break;
                }
            }
            // True only when both the old and new circle data exist and the admin flag differs
            // between them.
            boolean adminChanged = newCircleData != null && oldCircleData != null && oldCircleData.isAdmin() != newCircleData.isAdmin();

            // The admin flag and displayed place position are read before the current circle id
            // changes, since updateCurrentMenuPosition needs the old values.
            boolean wereIAdmin = MyApp.getCurrentCircle().isAdmin();
            //get current displayed menu item position

            int oldPlaceItemPosition = MyApp.getCurrentPlaceItemPosition();

            MyApp.setCurrentCircleId(circle.getId());
            MenuNotifier.updateLabelData("assigned_to_me_task_item_key", "");

            // Runs 150 ms later on the main thread: content fragments are cleared first, then the
            // menu is either rebuilt or the current tab is rebuilt.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                clearFragmentsManager();

                // A changed admin role rebuilds the rows, and the position computed by
                // updateCurrentMenuPosition is read back from preferences and reselected.
                if (adminChanged) {
                    MyApp.updateCurrentMenuPosition(oldPlaceItemPosition, wereIAdmin);
                    menuListItemsCreate();
                    mCurrentSelectedPosition = MyApp.getInstance().getDefaultPreferences().getInt("selected_position", 2);
                    selectItem(mCurrentSelectedPosition, false);
                } else if (mCurrentSelectedPosition >= 2) {
                    FragmentInfo fragmentInfo;
                    if (necessaryToShowBlockFragment()) {
                        fragmentInfo = MenuRowFactory.getBlockFragmentInfo();
                    } else {
                        fragmentInfo = menuAdapter.getMenuItem(mCurrentSelectedPosition).getFragmentInfo();
                    }
                    prepareTransactionToChangeLastTab(fragmentInfo, true);
                    // Commits the queued clearing transaction and then the rebuilt tab, in that
                    // order.
                    executePendingTransaction();
                }
            }, 150);
        } else {
            startActivity(new Intent(getActivity(), CircleActivity.class));
        }
    }

    private void clearFragmentsManager() {
        // Every fragment is removed except the drawer itself and any ProfileFragment.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> fragmentList = fm.getFragments();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.getId() != R.id.navigation_drawer && !(fragment instanceof ProfileFragment)) {
                ft.remove(fragment);
            }
        }

        // Cached fragments of rows 2 and up are dropped so their next display instantiates new
        // ones; rows 0 and 1 keep theirs.
        for (int i = 2; i < menuAdapter.getItemCount(); i++) {
            FragmentInfo fragmentInfo = menuAdapter.getMenuItem(i).getFragmentInfo();
            fragmentInfo.setFragment(null);
        }

        MenuRowFactory.clearBlockFragmentInfo();
        // The removal is only queued; it is committed by the next executePendingTransaction.
        pendingTransactions.add(new Pair<>(ft, null));
    }

    private boolean necessaryToShowBlockFragment() {
        // Profile and about rows stay reachable in a blocked circle; the check uses
        // mCurrentSelectedPosition, so callers set it first.
        return isCurrentCircleBlocked() && !(menuAdapter.getMenuItem(mCurrentSelectedPosition) instanceof ProfileItem) && !(menuAdapter.getMenuItem(mCurrentSelectedPosition) instanceof AboutItem);
    }

    @Override
    public void onAddCircleClick() {
        // Adding a circle opens the outgoing requests screen.
        Intent intent = new Intent(getActivity(), OutgoingRequestsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCircleNameClick(String circleStatus) {
        startActivity(new Intent(getActivity(), CircleActivity.class));
    }


    private class UpdateMenuRows extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears content before recreateMenu, so the reselection builds fresh fragments for
            // the changed circle.
            if (intent.getBooleanExtra(KEY_CIRCLE_CHANGED, false)) {
                clearFragmentsManager();
            }
            recreateMenu();
        }
    }

    private class TrackerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start and stop commands refresh row 0 only while an account exists; a provider
            // status change refreshes it regardless, so an intent with both flags rebinds the row
            // twice.
            if ((intent.getBooleanExtra("tracker_stop_command", false) ||
                    intent.getBooleanExtra("tracker_start_command", false)) && MyApp.getAccount() != null) {
                dataActualize();
            }

            if (intent.getBooleanExtra("tracker_providers_status_changed", false)) {
                dataActualize();
            }
        }

    }

}
