/*
 * Hosts the password-restore screen and sends both the hardware Back key and the action-bar Up
 * button to one handler. That handler lets the restore fragment decide what Back means. The
 * activity finishes itself only when no fragment was found in the layout container.
 */
package ru.gs.geotasks.welcome;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

import ru.gs.geotasks.R;

public class RestorePasswordActivity extends AppCompatActivity {

    RestorePasswordFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before the content view is installed, which is why it comes
        // before super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_password_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
        // The lookup follows setContentView so that the fragment declared in the layout already
        // exists; null means the container held none.
        fragment = (RestorePasswordFragment) fm.findFragmentById(R.id.restore_password_fragment_container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is consumed by returning true, so the default finish does not run and the fragment
        // can choose to keep the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            actionIfBackPressed();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void actionIfBackPressed() {
        if (fragment == null) {
            finish();
        } else {
            fragment.actionIfBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            result = true;
            actionIfBackPressed(); //Todo: handle up button click in other way
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
