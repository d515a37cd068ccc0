/*
 * Hosts the app's top-level screens behind a navigation drawer and forwards the events of the
 * shown screen to the drawer fragment, which owns the content. onCreate must call
 * setUpDrawer(true) after setContentView, because every later method assumes
 * mNavigationDrawerFragment is set. The one-time startup tasks run only when the activity is
 * created without saved state, so they are not repeated on recreation.
 */
package ru.gs.geotasks.nav;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.example.releasenotesdownloader.ReleaseNotesActivity;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.notifications.NotificationsAlertDialogKt;
import ru.gs.geotasks.users.UsersFragment;
import ru.gs.geotasks.utils.Constants;

/**
 * The main screen: the navigation drawer and, in R.id.container, the screen of the selected
 * drawer row. It opens on the row stored under "selected_position" (2, the users, by default),
 * which push clicks set before starting it.
 */
public class NavigationActivity extends DeepNavigationActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, UsersFragment.ParentActivityInteraction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // This must come before any use of mNavigationDrawerFragment below.
        setUpDrawer(true);

        // The drawer fragment is retained across configuration changes and then still shows its
        // row; a new one opens the stored row.
        if (!mNavigationDrawerFragment.hasSelectedPosition()) {
            // The stored row is read from the default preferences, with 2 used when none is
            // stored.
            mNavigationDrawerFragment.selectItem(MyApp.getInstance().getDefaultPreferences().getInt("selected_position", 2), false);
        }

        // The saved state is null only on a fresh start, so rotating the screen does not repeat
        // the startup tasks.
        if (savedInstanceState == null) {
            onMainScreenOpened();
        }
    }

    /**
     * What is done once each time the main screen is opened anew: the invite link check of a
     * first login, the release notes of a new version, the warning about many important
     * notifications, and the upload of issues left unsent.
     */
    private void onMainScreenOpened() {
        if (MyApp.getInstance().isNecessaryToInitBranch()) {
            MyApp.startBranchInit(this);
        }

        ReleaseNotesActivity.init(this, Constants.PROJECT_NAME_ON_FORGE);
        ReleaseNotesActivity.showWhatsNew(this);

        // An account that is not set skips the dialog.
        if (MyApp.getAccount() != null && MyApp.getAccount().getPriorityNotificationsCount() > 0) {
            NotificationsAlertDialogKt.createNotificationsAlertDialog(this);
        }

        IssuesSenderService.startIssuesSendingProcess();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, FragmentInfo fragmentInfo, boolean necessaryToCloseDrawer) {
        // The drawer fragment swaps the container's content and closes the drawer when asked to.
        mNavigationDrawerFragment.changeContent(fragmentInfo, necessaryToCloseDrawer);
    }

    /**
     * The screens of the drawer start their sub-screens through the activity, so the results go
     * on to the screen shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity's own handling runs first, then the result is forwarded.
        mNavigationDrawerFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The users' screen turns the drawer off while it shows its list over the map, and uses the
     * home button as its own back.
     */
    @Override
    public void enableHumButton(boolean enable) {
        // Disabling the hamburger indicator and locking the drawer always go together, so the
        // drawer cannot be opened by swiping while its button is hidden.
        mNavigationDrawerFragment.setDrawerIndicatorEnabled(enable);
        mNavigationDrawerFragment.lockDrawer(!enable);
    }

    /**
     * While the drawer is open the action bar shows the app's name, which the drawer sets.
     */
    @Override
    public void setContentTitle(CharSequence title, CharSequence subTitle) {
        // The drawer's title is kept while it is open; a title set at that time is dropped, and
        // the next onResume shows the content's title again.
        if (!isDrawerOpen()) {
            super.setContentTitle(title, subTitle);
        }
    }

    /**
     * Back closes an open drawer; otherwise the shown screen gets it first, as in every
     * DeepNavigationActivity.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            ((DrawerLayout) findViewById(R.id.navigation_drawer_layout)).closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
