/*
 * Base activity for map screens that pairs a map fragment with a content fragment supplied by the
 * subclass. onCreate lays out the screen and, only when Google Play services are available, adds
 * or reuses a OneMarkerMapFragment and wires this activity in as its callback. It then fills the
 * container slot, and finish hides the keyboard before closing.
 */
package ru.gs.geotasks.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.map_fragments.OneMarkerMapFragment;
import ru.gs.geotasks.nav.DeepNavigationActivity;
import ru.gs.geotasks.utils.GPlayServicesUtil;

public abstract class UniversalMapActivity<T extends OwnClusterItem> extends DeepNavigationActivity implements OneMarkerMapFragment.OneMarkerMapFragmentInteraction<T> {

	protected OneMarkerMapFragment<T> oneMarkerMapFragment;
	protected boolean isGPlayServicesAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_universal_map);

		isGPlayServicesAvailable = GPlayServicesUtil.checkIfGServicesAvailable(this);
		setUpDrawer(false);
		setUpMapIfNeeded();

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// After recreation the fragment manager still holds the fragment, so a new one is
		// requested and added only the first time, while init runs either way.
		if (fragment == null) {
			fragment = getFragmentForContainer();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
		initFragmentForContainer(fragment);
	}

	public abstract Fragment getFragmentForContainer();
	public abstract void initFragmentForContainer(Fragment fragment);

	private void setUpMapIfNeeded() {
		isGPlayServicesAvailable = GPlayServicesUtil.checkIfGServicesAvailable(this);
		if (isGPlayServicesAvailable) {
			oneMarkerMapFragment = (OneMarkerMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			if (oneMarkerMapFragment == null) {
				oneMarkerMapFragment = new OneMarkerMapFragment<>();
				getSupportFragmentManager().beginTransaction().add(R.id.map, oneMarkerMapFragment).commit();
				// Forces the add to complete now, so the fragment is attached before setupFragment
				// uses it.
				getSupportFragmentManager().executePendingTransactions();
			}

			oneMarkerMapFragment.setupFragment(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		MyApp.hideKeyboard(UniversalMapActivity.this);
		super.finish();
	}

}
