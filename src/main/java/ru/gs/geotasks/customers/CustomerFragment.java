/*
 * Loads and shows one customer, or builds the edit fields for it, depending on the mode in the
 * fragment arguments. Unless the customer is new, onCreate starts a CustomerLoaderTask: browse
 * mode fetches from the server and saves the result locally, while edit mode reads the local copy
 * with JCustomer.getCustomerById. Create mode starts with an empty JCustomer instead. Because
 * loading is asynchronous, the views are filled either in onCreateView when the customer is
 * already there or in the task's onPostExecute. In edit and create modes, text watchers copy every
 * change into mCustomer, which the activity later sends.
 */
package ru.gs.geotasks.customers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;

import retrofit.RetrofitError;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

public class CustomerFragment extends PointFragment<JCustomer> {

	/**
	 * Shared with the activity through getmCustomer; it stays null until loading ends, except in
	 * create mode.
	 */
	private JCustomer mCustomer;

	private Long mCustomerId;
	/**
	 * Replaced by a new task on each refresh.
	 */
	CustomerLoaderTask mCustomerLoaderTask;

	/**
	 * The browse views are found only in browse mode and the edit fields only in edit and create
	 * modes; the others stay null. The activity reads editName, editPhone and editEmail directly.
	 */
	TextView customerName;
	TextView customerPhone;
	RelativeLayout phoneLayout;
	TextView customerIssuesCount;
	View customerIssuesLayout;
	EditText editName;
	EditText editPhone;
	EditText editEmail;
	TextView customerEmail;
	View emailLayout;
	View makeCallView;
	View sendMessageView;

	private boolean mIsEdit;
	private boolean mIsNew;
	private boolean mIsBrowse;

	public static CustomerFragment newInstance(final long customerId,
	                                           final boolean isEdit,
	                                           final boolean isNew) {
		CustomerFragment fragment = new CustomerFragment();
		Bundle args = new Bundle();
		args.putLong(CustomerActivity.CUSTOMER_ID, customerId);
		args.putBoolean(CustomerActivity.KEY_EDIT, isEdit);
		args.putBoolean(CustomerActivity.KEY_NEW, isNew);
		fragment.setArguments(args);
		return fragment;
	}

	public JCustomer getmCustomer() {
		return mCustomer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCustomerId = getArguments().getLong(CustomerActivity.CUSTOMER_ID);
		mIsEdit = getArguments().getBoolean(CustomerActivity.KEY_EDIT);
		mIsNew = getArguments().getBoolean(CustomerActivity.KEY_NEW);
		// Browse mode means neither edit nor create.
		mIsBrowse = (!mIsEdit) && (!mIsNew);
		// The task gets mIsBrowse, so browse mode loads from the server and edit mode from local
		// storage.
		if(!mIsNew) {
			mCustomerLoaderTask = new CustomerLoaderTask(mIsBrowse);
			mCustomerLoaderTask.execute();
		}
		if(mIsNew) {
			mCustomer = new JCustomer();
		}
		// With retainInstance the fragment and its loaded customer are kept when the activity is
		// recreated, so onCreate does not start another load.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {
		View rootLayout;
		if(mIsBrowse) {
			rootLayout = initializeViewForBrowse(inflater, container);
		} else {
			rootLayout = initializeViewForUpdate(inflater, container);
		}
		// If the load has not finished, the views stay empty until onPostExecute fills them.
		if(mCustomer != null) {
			fillViews();
		}
		if(mIsNew) {
			// For a new customer with no address this passes an empty list, so no marker is shown.
			setPoint();
		}
		return rootLayout;
	}

	private View initializeViewForUpdate(final LayoutInflater inflater,
	                                     final ViewGroup container) {

		View rootLayout = inflater.inflate(R.layout.fragment_customer_edit, container, false);
		editName = (EditText) rootLayout.findViewById(R.id.edit_customer_name);
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit is written into mCustomer at once, so the map point and fields stay on
				// the same object. Edits made while mCustomer is still null are not stored.
				if (mCustomer != null) {
					mCustomer.setName(editable.toString());
				}
			}
		});
		editPhone = (EditText) rootLayout.findViewById(R.id.edit_customer_phone);
		// The phone formatter is registered before the watcher that copies the phone text into
		// mCustomer.
		editPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		editPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (mCustomer != null) {
					mCustomer.setPhone(editable.toString());
				}
			}
		});
		editEmail = (EditText) rootLayout.findViewById(R.id.edit_customer_email);
		editEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (mCustomer != null) {
					mCustomer.setEmail(editable.toString());
				}
			}
		});
		// Hints are shown only when creating a customer.
		if(mIsNew) {
			editName.setHint(getActivity().getString(R.string.customer_name_edit));
			editPhone.setHint(getActivity().getString(R.string.customer_phone_edit));
			editEmail.setHint(getActivity().getString(R.string.customer_email_edit));
		}
		return rootLayout;
	}

	private View initializeViewForBrowse(final LayoutInflater inflater,
	                                     final ViewGroup container) {

		View rootLayout = inflater.inflate(R.layout.fragment_customer, container, false);
		customerName = (TextView) rootLayout.findViewById(R.id.customer_name);
		makeCallView = rootLayout.findViewById(R.id.customer_phone_container);
		customerPhone = (TextView) rootLayout.findViewById(R.id.customer_phone_number);
		sendMessageView = rootLayout.findViewById(R.id.customer_send_message);
		phoneLayout = (RelativeLayout) rootLayout.findViewById(R.id.customer_mobile_contacts_container);
		customerEmail = (TextView) rootLayout.findViewById(R.id.customer_mail);
		emailLayout = rootLayout.findViewById(R.id.customer_email_container);
		customerIssuesCount = (TextView) rootLayout.findViewById(R.id.customer_issue_count);
		customerIssuesLayout = rootLayout.findViewById(R.id.customer_issues_container);
		return rootLayout;
	}

	private void fillViewsForBrowse() {
		customerName.setText(mCustomer.getName());
		setUpPhoneLayout();
		setUpEmailLayout();
		setUpCustomerIssuesLayout();
	}

	private void fillViewsForEdit() {
		// setText fires the watchers above, which write the same values straight back into
		// mCustomer.
		editName.setText(mCustomer.getName());
		editPhone.setText(mCustomer.getPhone());
		editEmail.setText(mCustomer.getEmail());
	}

	private void setUpPhoneLayout() {
		// Both null and empty count as no phone. Then the call view and the phone layout show the
		// no-data toast, and the message view gets no listener.
		if(mCustomer.getPhone() != null && !mCustomer.getPhone().equals("")) {
			makeCallView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyApp.getInstance().makeCall(mCustomer.getPhone());
				}});
			sendMessageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyApp.getInstance().sendMessage(getActivity(), mCustomer.getPhone());
				}});
			customerPhone.setText(mCustomer.getPhone());
		} else {
			makeCallView.setOnClickListener(getNoDataToastListener());
			phoneLayout.setOnClickListener(getNoDataToastListener());
		}
	}

	public View.OnClickListener getNoDataToastListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
			}
		};
	}

	private void setUpEmailLayout() {
		if(mCustomer.getEmail() != null && !mCustomer.getEmail().equals("")) {
			customerEmail.setText(mCustomer.getEmail());
			emailLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uses ACTION_SENDTO with a mailto address and a chooser with no title.
					Intent emailIntent =
							new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mCustomer.getEmail(), null));
					startActivity(Intent.createChooser(emailIntent, null));
				}
			});
		} else {
			emailLayout.setOnClickListener(getNoDataToastListener());
		}

	}

	private void setUpCustomerIssuesLayout() {
		// The label is the count string, then ": ", then the customer's issue count.
		customerIssuesCount.setText(getString(R.string.count) + ": " + mCustomer.getIssuesCount());
	}

	/**
	 * A refresh always uses the server, whatever the mode. The progress dialog shown here is
	 * closed in onPostExecute; offline, only a toast is shown.
	 */
	public void refreshData() {
		if (MyApp.getInstance().isNetworkStateOnline()) {
			ProgressDialogFragment.showProgressDialog(getFragmentManager(),
			                                          getActivity().getString(R.string.load_in_progress));
			mCustomerLoaderTask = new CustomerLoaderTask(true);
			mCustomerLoaderTask.execute();
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
		}
	}

	private void setPoint() {
		// Adds the customer only when it has an address; an empty list clears the map's markers
		// through the activity.
		LinkedList<JCustomer> list = new LinkedList<>();
		if(mCustomer.getAddress() != null) {
			list.add(mCustomer);
		}
		mPointListener.setMarkersData(list);
	}

	private void fillViews() {
		if(mIsBrowse) {
			fillViewsForBrowse();
		} else {
			fillViewsForEdit();
		}
		// The screen title follows the customer's name.
		getActivity().setTitle(mCustomer.getName());
	}

	/**
	 * Assigns mCustomer from the worker thread; the views are filled only afterwards, in
	 * onPostExecute on the UI thread.
	 */
	public class CustomerLoaderTask extends AsyncTask<Void, Void, RetrofitError> {
		private boolean mUseOnlineSource;

		public CustomerLoaderTask(final boolean needUseOnlineSource) {
			mUseOnlineSource = needUseOnlineSource;
		}

		@Override
		protected RetrofitError doInBackground(final Void... params) {
			RetrofitError finalError = null;
			try {
				// The server copy is saved locally so that a later edit-mode load can read it by
				// id.
				if (mUseOnlineSource) {
					mCustomer = Rest.issues.getCustomer(MyApp.getCurrentCircleId(), mCustomerId);
					mCustomer.save();
				} else {
					mCustomer = JCustomer.getCustomerById(mCustomerId);
				}
			} catch (RetrofitError retrofitError) {
				finalError = retrofitError;
			}
			return finalError;
		}

		@Override
		protected void onPostExecute(final RetrofitError retrofitError) {
			// If the fragment is no longer attached, the result is dropped and no views are
			// touched.
			if (CustomerFragment.this.isAdded()) {
				ProgressDialogFragment.closeProgressDialogSuccessfully(getFragmentManager());
				if (retrofitError != null) {
					Exc.showErrorDialog(getActivity(), retrofitError);
					// A failed load closes the whole screen only when there is no customer data to
					// show.
					if (mCustomer == null) {
						getActivity().finish();
					}
				} else {
					fillViews();
					getActivity().setTitle(mCustomer.getName());
					// Pushes the loaded customer's marker to the map once the views are filled.
					setPoint();
				}
			}
		}

	}
}
