/*
 * Fills in MapListFragment's hooks for customers. backgroundDownload gets the list, clearAdapter
 * and setItemsToAdapter feed CustomersAdapter, and getMarkersForMap with getMarkerOptions turn
 * customers that have a position into pins. Opening or creating a customer starts CustomerActivity
 * for a result. When it returns RESULT_OK with UPDATE_LIST_AFTER_EXIT set, the list reloads and
 * the host activity's result becomes RESULT_OK.
 */
package ru.gs.geotasks.customers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.BaseRecyclerViewAdapter;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.map_fragments.MapListFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JCustomer;

/**
 * The customers of the current circle as a list and as map markers; opens a customer, creates
 * one, and tells the host activity when the list changed.
 */
public class CustomersFragment extends MapListFragment<JCustomer> {

    /**
     * Shared by opening and creating; results with other codes go only to super.
     */
    private static final int CUSTOMER_REQUEST_CODE = 41;

    @Override
    public String getTitle() {
        // Counts the loaded items, so with 12 customers the title ends in ": 12".
        return getString(R.string.title_customers) + ": " + mItems.size();
    }

    @Override
    public String getSubTitle() {
        // Returns no subtitle while online; offline it marks the list as coming from local
        // storage.
        return MyApp.getInstance().isNetworkStateOnline() ? null : getString(R.string.source_offline);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            loadData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Drawable getDrawableForEmptyView() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.ic_business_black_24px);
    }

    @Override
    protected boolean isFloatingButtonVisible() {
        return true;
    }

    @Override
    protected void startCreatingNewItem() {
        // Id 0 and no name are passed when the customer does not exist yet.
        startActivityForResult(CustomerActivity.getIntent(getActivity(), 0, null, false, true), CUSTOMER_REQUEST_CODE);
    }

    @Override
    protected List<JCustomer> getSeparatedItems(List<JCustomer> itemList) {
        // The list is returned unchanged, with no separator rows.
        return itemList;
    }

    /**
     * Only customers with a point go to the map.
     */
    @Override
    protected List<JCustomer> getMarkersForMap(List<JCustomer> itemList) {
        List<JCustomer> result = new LinkedList<>();
        for (JCustomer customer : itemList) {
            // Skipping customers without a position keeps a null out of MarkerOptions.position in
            // getMarkerOptions.
            if (customer.getPosition() != null) result.add(customer);
        }
        return result;
    }

    /**
     * Online the server's list replaces the stored one (customers it no longer has are marked
     * deleted); offline the stored customers are shown.
     */
    @Override
    protected List<JCustomer> backgroundDownload() throws Exception {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            // An exception from the request propagates before anything is read. Otherwise both
            // branches return what storage holds after the optional save.
            JCustomer.saveList(Rest.issues.getCustomersByCircle(MyApp.getCurrentCircleId()));
        }
        List<JCustomer> customers = JCustomer.getNotDeletedCustomers();
        // Sorts the list in place before it is returned.
        JCustomer.sortByName(customers);
        return customers;
    }

    @Override
    protected void createAdapter() {
        // setItemsToAdapter and clearAdapter cast mAdapter back to this type.
        mAdapter = new CustomersAdapter(getActivity(), this);
    }

    @Override
    protected void onSuccessfullyLoaded() {
    }

    @Override
    protected void clearAdapter() {
        ((CustomersAdapter) mAdapter).clear();
    }

    @Override
    protected void setItemsToAdapter(List<JCustomer> itemList) {
        ((CustomersAdapter) mAdapter).addAll(itemList);
    }

    @Override
    public void showDetail(JCustomer customer) {
        // Both flags are false here, unlike the creation intent.
        startActivityForResult(CustomerActivity.getIntent(getActivity(), customer.getId(), customer.getName(), false, false), CUSTOMER_REQUEST_CODE);
    }

    @Override
    public MarkerOptions getMarkerOptions(JCustomer customer) {
        return new MarkerOptions().position(customer.getPosition()).title(customer.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client));
    }

    @Override
    public Long getItemId(JCustomer customer) {
        return customer.getId();
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        // True in tablet landscape or once the map has been shown.
        return MyApp.isTabletInLandScapeMode() || mMapShowed;
    }

    @Override
    public void onItemClick(Object item, View view) {
        // Opening a customer needs a connection; offline the tap only shows a toast.
        if (!MyApp.getInstance().isNetworkStateOnline()) {
            Toast.makeText(getActivity(), getString(R.string.exception_no_connection), Toast.LENGTH_LONG).show();
        } else {
            showDetail((JCustomer) item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CUSTOMER_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getBooleanExtra(CustomerActivity.UPDATE_LIST_AFTER_EXIT, false)) {
            loadData();
            // a host that picks customers for an issue reloads its catalog
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Rows of the list: name, phone and address of each customer.
     */
    private static class CustomersAdapter extends BaseRecyclerViewAdapter<JCustomer> {

        CustomersAdapter(Activity activity, OnItemClickListener onItemClickListener) {
            super(activity, onItemClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.customers_fragment_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set again on every bind, so a recycled row reports its current
            // customer.
            final JCustomer customer = mItems.get(position);
            CustomerViewHolder viewHolder = (CustomerViewHolder) holder;
            viewHolder.name.setText(customer.getName());
            setTextOrHide(viewHolder.phone, customer.getPhone());
            // A customer without an address object shows no address line.
            setTextOrHide(viewHolder.address, customer.getAddress() == null ? null : customer.getAddress().getAddress());
            viewHolder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(customer, v));
            viewHolder.itemView.setOnLongClickListener(v -> onItemClickListener.onItemLongClick(customer));
        }

        private void setTextOrHide(TextView textView, String text) {
            // Null and empty text both hide the view. VISIBLE is set again because a recycled row
            // may have been hidden.
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }

        static class CustomerViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView phone;
            TextView address;

            CustomerViewHolder(View itemView) {
                super(itemView);
                // Looked up once per holder, then reused on every bind.
                name = (TextView) itemView.findViewById(R.id.customer_item_name);
                phone = (TextView) itemView.findViewById(R.id.customer_item_phone);
                address = (TextView) itemView.findViewById(R.id.customer_item_address);
            }
        }
    }
}
