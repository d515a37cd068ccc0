/*
 * Shows one customer with a map in one of three modes picked from intent extras: browse, edit an
 * existing customer, or create a new one. The activity reads the mode flags, hands a
 * CustomerFragment to the container and keeps a reference to it, and most customer data is read
 * through that fragment's getmCustomer. A CustomerMapManager handles map taps and the point editor
 * and reports back through onMapPointSet, which stores the chosen point as the customer's address
 * and moves the marker. Saving, editing and deleting go through Rest.issues, and each success path
 * finishes with RESULT_OK and UPDATE_LIST_AFTER_EXIT set to true.
 */
package ru.gs.geotasks.customers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.map.UniversalMapActivity;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.CreatePoint;
import ru.gs.geotasks.rest.send.CustomerDataForSend;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.utils.CustomActionBarInstaller;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

public class CustomerActivity extends UniversalMapActivity<JCustomer>
                              implements CustomerMapManager.CustomerMapManagerInteraction,
                                         PointFragment.OnPointFragmentInteraction<JCustomer> {

	/**
	 * Intent extra keys; CustomerFragment.newInstance reuses the same keys for its fragment
	 * arguments.
	 */
	public static final String CUSTOMER_ID = "customer_id";
	public static final String CUSTOMER_NAME = "customer_name";
	public static final String KEY_EDIT = "is_edit";
	public static final String KEY_NEW = "is_new";
	/**
	 * Request code for the edit screen this activity starts on another instance of itself; a
	 * RESULT_OK from it also closes this browse screen.
	 */
	public static final int REQUEST_CODE_EDIT = 601;

	private boolean mIsEdit;
	private boolean mIsNew;
	private long mCustomerId;
	private CustomerFragment mCustomerFragment;
	private CustomerMapManager mCustomerMapManager;
	/**
	 * Result extra set to true after a successful save, after the edit screen returns RESULT_OK,
	 * and when a delete is sent.
	 */
	public static final String UPDATE_LIST_AFTER_EXIT = "update_list_after_exit";

	/**
	 * Both flags false means browse mode. The customer name goes into the extras but this class
	 * never reads it back.
	 */
	public static Intent getIntent(final Context context,
	                               final long customerId,
	                               final String customerName,
	                               boolean isEdit,
	                               boolean isNew) {
		Intent intent = new Intent(context, CustomerActivity.class);
		intent.putExtra(CUSTOMER_ID, customerId);
		intent.putExtra(CUSTOMER_NAME, customerName);
		intent.putExtra(KEY_EDIT, isEdit);
		intent.putExtra(KEY_NEW, isNew);

		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The mode fields are filled before super.onCreate, so they are already set if the base
		// class setup calls any of the overridden hooks below.
		mCustomerId = getIntent().getLongExtra(CUSTOMER_ID, 0);
		mIsEdit = getIntent().getBooleanExtra(KEY_EDIT, false);
		mIsNew = getIntent().getBooleanExtra(KEY_NEW, false);

		super.onCreate(savedInstanceState);
		setTitle(R.string.customer_window);

		// The manager gets true in edit and create modes and false in browse mode.
		mCustomerMapManager = new CustomerMapManager(this, this, mIsEdit || mIsNew);
		// Without an action bar the custom Done and Cancel bar is not installed, and the method
		// ends here.
		if(getSupportActionBar() == null) return;
		if(mIsEdit || mIsNew) {
			// In create mode the buttons read create_action and cancel_action; in edit mode they
			// read done and cancel.
			CustomActionBarInstaller.installCustomActionBar(getSupportActionBar(),
			                                                getDoneBtnClickListener(),
			                                                getCancelBtnClickListener(),
			                                                mIsNew ? getString(R.string.create_action)
			                                                       : getString(R.string.done),
			                                                mIsNew ? getString(R.string.cancel_action)
			                                                       : getString(R.string.cancel));
		}
	}

	/**
	 * The form texts are copied in onPreExecute on the UI thread, because doInBackground runs on a
	 * worker thread. The address comes from the fragment's customer, which onMapPointSet keeps up
	 * to date.
	 */
	private View.OnClickListener getDoneBtnClickListener() {
		return view -> {
			if (!MyApp.getInstance().isNetworkStateOnline()) {
				Toast.makeText(this, getResources().getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncTask<Void, Void, RetrofitError>() {
				String customerName;
				String customerMail;
				String customerPhone;
				@Override
				protected RetrofitError doInBackground(Void... voids) {
					// A null result means the request succeeded; only a RetrofitError is caught
					// and passed on to onPostExecute.
					RetrofitError result = null;
					try {
						CustomerDataForSend customerDataForSend = new CustomerDataForSend();
						customerDataForSend.setName(customerName);
						customerDataForSend.setPhone(customerPhone);
						customerDataForSend.setEmail(customerMail);
						// Addresses are sent only when a point was chosen, as a one-element array
						// built from that point.
						if(mCustomerFragment.getmCustomer().getAddress() != null) {
							CreatePoint[] createPoints = {new CreatePoint(mCustomerFragment.getmCustomer().getAddress())};
							customerDataForSend.setAddresses(createPoints);
						}
						// Edit mode updates the customer under mCustomerId. Every other mode
						// reaching this listener creates a new customer.
						if (mIsEdit) {
							Rest.issues.updateCustomer(MyApp.getCurrentCircleId(), mCustomerId, customerDataForSend);
						} else {
							Rest.issues.createCustomer(MyApp.getCurrentCircleId(), customerDataForSend);
						}
					} catch (RetrofitError retrofitError) {
						result = retrofitError;
					}
					return result;
				}

				@Override
				protected void onPreExecute() {
					ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(),
							getString(R.string.data_sync));
					customerName = String.valueOf(mCustomerFragment.editName.getText());
					customerPhone = String.valueOf(mCustomerFragment.editPhone.getText());
					customerMail = String.valueOf(mCustomerFragment.editEmail.getText());
				}

				@Override
				protected void onPostExecute(RetrofitError result) {
					ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
					// On error the translated server text is shown; if parsing it throws
					// JSONException, the generic error dialog is used instead. On success the
					// activity closes with the list-update flag.
					if (result != null) {
						try {
							ErrorDialogs.showDialog(Exc.getTranslatedErrorText(result, new JCustomer()));
						} catch (JSONException e) {
							Exc.showErrorDialog(CustomerActivity.this, result);
						}
					} else {
						setResult(RESULT_OK, new Intent().putExtra(UPDATE_LIST_AFTER_EXIT, true));
						CustomerActivity.this.finish();
					}
				}
			}.execute();
		};
	}

	private View.OnClickListener getCancelBtnClickListener() {
		return view -> finish();
	}

	@Override
	public Fragment getFragmentForContainer() {
		// The same three extras are passed on unchanged as the fragment's arguments.
		final long customerId = getIntent().getLongExtra(CUSTOMER_ID, 0);
		final boolean isEdit = getIntent().getBooleanExtra(KEY_EDIT, false);
		final boolean isNew = getIntent().getBooleanExtra(KEY_NEW, false);
		return CustomerFragment.newInstance(customerId, isEdit, isNew);
	}

	@Override
	public void initFragmentForContainer(Fragment containerFragment) {
		// Methods below dereference mCustomerFragment, so they rely on this having run first.
		mCustomerFragment = (CustomerFragment) containerFragment;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Reloads the customer from the server. The method returns false here instead of
				// true.
				mCustomerFragment.refreshData();
				invalidateActionBar();
				return false;
			}
			case R.id.edit_customer: {
				if (MyApp.getInstance().isNetworkStateOnline()) {
					// Opens this same activity in edit mode; onActivityResult closes this screen
					// when that edit returns RESULT_OK.
					startActivityForResult(getIntent(this,
							                         mCustomerId,
							                         mCustomerFragment.getmCustomer().getName(),
							                         true,
							                         false), REQUEST_CODE_EDIT);
				} else {
					Toast.makeText(this, getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.delete_customer: {
				if (!MyApp.getInstance().isNetworkStateOnline()) {
					Toast.makeText(this, getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
					break;
				}
				// The delete runs asynchronously. Success shows a toast and finishes; failure
				// shows an error dialog and the screen stays open.
				Rest.issues.deleteCustomer(MyApp.getCurrentCircleId(),
				                           mCustomerFragment.getmCustomer().getId(),
										   new Callback<Response>() {

					@Override
					public void success(final Response response, final Response response2) {
						Toast.makeText(CustomerActivity.this, getResources().getString(R.string.customer_was_deleted), Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void failure(final RetrofitError error) {
						Exc.showErrorDialog(CustomerActivity.this, error);
					}
				});
				// The result is set right after the request is sent, before either callback runs,
				// so it is already in place when success calls finish.
				setResult(RESULT_OK, new Intent().putExtra(UPDATE_LIST_AFTER_EXIT, true));
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu exists only in browse mode. The delete and edit items are made visible here
		// only for admins of the current circle.
		if (!mIsEdit && !mIsNew) {
			getMenuInflater().inflate(R.menu.customer, menu);
			if (MyApp.getCurrentCircle().isAdmin()) {
				menu.findItem(R.id.delete_customer).setVisible(true);
				menu.findItem(R.id.edit_customer).setVisible(true);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public String getAddress() {
		// Falls back to the customer_has_not_address text when the customer has no address.
		return mCustomerFragment.getmCustomer().getAddress() != null ? mCustomerFragment.getmCustomer().getAddress().address :
		                                                               getString(R.string.customer_has_not_address);
	}

	@Override
	public String getTextForNoCoordinateView() {
		return (mIsNew || mIsEdit) ? getString(R.string.issue_no_point_text_new) :
		                             getString(R.string.customer_has_not_location_at_server);
	}

	@Override
	public View.OnClickListener getOnClickListenerForNoCoordinateTextView() {
		// In browse mode a click does nothing; in edit and create modes it passes a null view to
		// the map manager's click handler.
		return view -> {
			if (mIsNew || mIsEdit) {
				mCustomerMapManager.onMapClick(null);
			}
		};
	}

	@Override
	public void setMap(final GoogleMap map) {
		mCustomerMapManager.setMap(map);
	}

	@Override
	public String getTextForHotMapActionView() {
		return getString(R.string.use_my_location);
	}

	@Override
	public boolean isHotMapActionEnable() {
		// The "use my location" action is offered only while editing or creating.
		return mIsNew || mIsEdit;
	}

	/**
	 * Places the point at the last known location with the default zoom and passes the current
	 * online state. A null location shows a toast and changes nothing; a null map does nothing.
	 */
	private void setUpMyLocation() {
		oneMarkerMapFragment.getMapAsync(googleMap -> {
			if (googleMap != null) {
				final Location myLocation = MyApp.getLastKnownLocation();
				if (myLocation == null) {
					Toast.makeText(this, getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
				} else {
					mCustomerMapManager.setPoint(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
							null,
		                           BaseMapFragment.DEFAULT_ZOOM,
		                           MyApp.getInstance().isNetworkStateOnline());
				}
			}
		});
	}

	@Override
	public void runHotMapAction() {
		// When permission is granted only after asking, the map's my-location layer is switched on
		// before the point is placed.
		if (ApplicationPermission.LocationPermission.isAllowed()) {
			setUpMyLocation();
		} else {
			invokeWithPermissions(new BaseActivity.PermissionCallbackObject() {
				@Override
				public ApplicationPermission getNeedingPermission() {
					return ApplicationPermission.LocationPermission;
				}

				@Override
				public void permissionSuccessCallback() {
					oneMarkerMapFragment.getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));
					setUpMyLocation();
				}
			}, BaseActivity.RationaleType.NoRationale);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An edit that succeeded is passed on to this screen's caller, and this screen closes too.
		if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent().putExtra(UPDATE_LIST_AFTER_EXIT, true));
			finish();
		}
		// result of the point editor opened by the map manager
		if (requestCode == 300) {
			mCustomerMapManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void showDetail(JCustomer customer) {
		mCustomerMapManager.openMarkerEditor();
	}

	@Override
	public MarkerOptions getMarkerOptions(JCustomer customer) {
		// Returns null, meaning no marker, when the address has no geom or the geom has no
		// coordinates.
		return (customer.getAddress().geom == null || customer.getAddress().geom.getCoordinates() == null) ? null :
				new MarkerOptions().position(customer.getAddress().geom.getLatLng()).icon(BitmapDescriptorFactory
																						 .fromResource(R.drawable.pin_client));
	}

	@Override
	public Long getItemId(JCustomer customer) {
		return customer.getId();
	}

	@Override
	public boolean needInitializeLocationLayerInTheBeginning() {
		return true;
	}

	@Override
	public void setMarkersData(List<JCustomer> dataForMarkers) {
		// Clears the current markers before setting the new list, so the list replaces what was
		// shown.
		oneMarkerMapFragment.clearMapWithTileSaving();
		oneMarkerMapFragment.setMarkersData(dataForMarkers);
	}

	@Override
	public void changeMarkerPosition(JCustomer customer) {
		// With no visible marker a new one is added from the customer; otherwise the existing
		// marker is moved.
		if(oneMarkerMapFragment.getVisibleMarkers().isEmpty()) {
			addItemToMap();
		} else {
			oneMarkerMapFragment.changeMarkerPosition(customer);
		}
	}

	private void addItemToMap() {
		List<JCustomer> list = new LinkedList<>();
		// The customer is added only when it has a position; otherwise an empty list is set.
		if(mCustomerFragment.getmCustomer().getPosition() != null) {
			list.add(mCustomerFragment.getmCustomer());
		}
		oneMarkerMapFragment.setMarkersData(list);
	}

	@Override
	public void onMapPointSet(JIssuePoint jIssuePoint) {
		// The point chosen on the map becomes the customer's address, which the Done button then
		// sends.
		mCustomerFragment.getmCustomer().setAddress(jIssuePoint);
		changeMarkerPosition(mCustomerFragment.getmCustomer());
	}

	@Override
	public JIssuePoint getCustomerPoints() {
		// Returns null while the fragment has no customer yet, for example before the load task
		// finishes.
		return mCustomerFragment.getmCustomer() == null ? null : mCustomerFragment.getmCustomer().getAddress();
	}
}
