/*
 * Hosts a single CustomersFragment in R.id.container; the fragment sets this activity's result.
 */
package ru.gs.geotasks.customers;

import android.os.Bundle;

import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.DeepNavigationActivity;

/**
 * Customer management opened from an issue's customer field: the customers list, where customers
 * are created, edited and deleted. RESULT_OK tells the field to reload its customers.
 */
public class CustomersActivity extends DeepNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_navigation_simple_layout);
        setUpDrawer(false);
        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so no second copy is stacked.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CustomersFragment())
                    .commit();
        }
    }
}
