/*
 * Screen showing an activity title, a header and an HTML-formatted body passed as intent extras,
 * with an optional long Snackbar and action. Callers build the intent with one of the getIntent
 * factories, and onCreate reads the same keys back. The snackbar click listener cannot travel in
 * an intent, so it is kept in a static field shared by all instances.
 */
package ru.gs.geotasks.temp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.gs.geotasks.R;

public class InfoActivity extends AppCompatActivity
{

    public static final String MESSAGE_TITLE_KEY = "MESSAGE_TITLE_KEY";
    public static final String MESSAGE_BODY_KEY = "MESSAGE_BODY_KEY";
    public static final String ACTIVITY_TITLE_KEY = "ACTIVITY_TITLE_KEY_TITLE_KEY";
    public static final String SNACK_TEXT = "SNACK_TEXT";
    public static final String SNACK_ACTION_TEXT = "SNACK_ACTION_TEXT";
    /**
     * Set only by the seven-argument getIntent and never cleared, so the last caller's listener is
     * used by whichever instance shows a snackbar next.
     */
    private static View.OnClickListener sSnackAction;

    public static Intent getIntent(Context context, String activityTitleTitle, String header,
                                   String body, String snackText, String snackActionText, View.OnClickListener action)
    {
        Intent resultIntent = getIntent(context, activityTitleTitle, header, body);
        resultIntent.putExtra(SNACK_TEXT, snackText);
        resultIntent.putExtra(SNACK_ACTION_TEXT, snackActionText);
        sSnackAction = action;
        return resultIntent;
    }

    public static Intent getIntent(Context context, String activityTitleTitle, String header, String body)
    {
        Intent resultIntent = new Intent(context, InfoActivity.class);
        resultIntent.putExtra(ACTIVITY_TITLE_KEY, activityTitleTitle);
        resultIntent.putExtra(MESSAGE_TITLE_KEY, header);
        resultIntent.putExtra(MESSAGE_BODY_KEY, body);
        return resultIntent;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.info_activity);

        TextView title = (TextView) findViewById(R.id.info_layout_title);
        TextView body = (TextView) findViewById(R.id.info_layout_body);

        setTitle(getIntent().getStringExtra(ACTIVITY_TITLE_KEY));

        // findViewById returns null when the layout lacks the id, so each view is filled only if
        // present.
        if (title != null)
        {
            title.setText(getIntent().getStringExtra(MESSAGE_TITLE_KEY));
        }
        if (body != null)
        {
            // Body text is parsed as HTML, so its tags render as formatting.
            body.setText(Html.fromHtml(getIntent().getStringExtra(MESSAGE_BODY_KEY)));
        }

        // Tests only for the key, which the seven-argument getIntent always adds, even when
        // snackText is null; the four-argument form never adds it.
        if (getIntent().hasExtra(SNACK_TEXT))
        {
            View rootView = findViewById(R.id.info_activity_root);
            if (rootView != null)
            {
                Snackbar snackbar = Snackbar.make(rootView, getIntent().getStringExtra(SNACK_TEXT), Snackbar.LENGTH_LONG);
                snackbar.setAction(getIntent().getStringExtra(SNACK_ACTION_TEXT), sSnackAction);
                snackbar.show();
            }
        }

    }
}
