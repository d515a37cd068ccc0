package ru.gs.geotasks.settings;

import android.os.Bundle;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.DeepNavigationActivity;

/**
 * The settings screen opened from the profile: hosts BaseSettingsFragment.
 */
public class BaseSettingsActivity extends DeepNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_navigation_simple_layout);
        setUpDrawer(false);
        setTitle(R.string.title_settings);

        // The fragment is retained and restored by the fragment manager after recreation.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new BaseSettingsFragment())
                    .commit();
        }
    }
}
