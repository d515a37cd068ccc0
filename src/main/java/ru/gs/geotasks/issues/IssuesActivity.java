/*
 * Hosts an IssuesFragment on a deep-navigation screen; two static builders make the launch
 * intents, and onCreate reads their extras to configure the fragment.
 */
package ru.gs.geotasks.issues;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.DeepNavigationActivity;

/**
 *  Задания
 */
public class IssuesActivity extends DeepNavigationActivity {

    IssuesFragment issuesFragment;

    /**
     * Opens the normal list for one user; the flag is passed to the fragment to enable or disable
     * its filter button.
     */
    public static Intent getIntentForUser(Context context, long user_id, boolean filtersBtnActive) {
        Intent intent = new Intent(context, IssuesActivity.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("filter_floating_btn_enable", filtersBtnActive);
        return intent;
    }

    /**
     * Opens the list of issues waiting to be sent, with the filter button disabled.
     */
    public static Intent getIntentForSendingIssues(Context context) {
        Intent intent = new Intent(context, IssuesActivity.class);
        intent.putExtra("show_only_for_send_data", true);
        intent.putExtra("filter_floating_btn_enable", false);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_navigation_simple_layout);
        setUpDrawer(false);
        // A fragment already in the container, as after the system recreates the activity, is
        // reused so that a second one is not added on top.
        issuesFragment = (IssuesFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (issuesFragment == null) {

            // Without extras the defaults apply: user id 0 and the filter button enabled.
            if (getIntent().getBooleanExtra("show_only_for_send_data", false)) {
                // отображать только задачи для отправки
                issuesFragment = IssuesFragment.newInstance(true);
            } else {
                // отображать стандартные задачи
                issuesFragment = IssuesFragment.newInstance(getIntent().getLongExtra("user_id", 0), getIntent().getBooleanExtra("filter_floating_btn_enable", true));
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, issuesFragment)
                    .commit();
        }
        if (getIntent().getBooleanExtra("show_only_for_send_data", false)) {
            // RESULT_OK is set on every creation of the send-only mode. It is set before
            // the user does anything, so any caller waiting for a result receives OK.
            setResult(RESULT_OK, null);
        }
    }

}
