/*
 * Hosts the chat screen by placing a ChatFragment in the container, opened for the issue id passed
 * through newIntent when one is present.
 */
package ru.gs.geotasks.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.views.impl.ChatFragment;
import ru.gs.geotasks.nav.DeepNavigationActivity;

public class ChatActivity extends DeepNavigationActivity {

    public static String ISSUE_ID = "ISSUE_ID";

    public static Intent newIntent(Context context, long issueId) {
        Intent returnIntent = new Intent(context, ChatActivity.class);
        returnIntent.putExtra(ISSUE_ID, issueId);
        return returnIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_navigation_simple_layout);

        ChatFragment chatFragment = (ChatFragment) (getSupportFragmentManager().findFragmentById(R.id.container));
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when the container is empty; otherwise two chat fragments would stack.
        if (chatFragment == null) {
            if (getIntent().hasExtra(ISSUE_ID)) {
                // The default 0 is never used here, because the extra was checked first.
                chatFragment = ChatFragment.newInstance(getIntent().getLongExtra(ISSUE_ID, 0));
            } else chatFragment = ChatFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        }
    }
}
