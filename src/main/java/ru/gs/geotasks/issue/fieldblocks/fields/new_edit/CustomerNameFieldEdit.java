/*
 * Edits the issue's customer with a spinner listing the customers that are not deleted plus a
 * trailing entry that opens the customer management screen. On INIT_DATA, initData picks a default
 * customer when the issue has none and builds the catalog. Selecting a real customer can move the
 * issue's map point, copies the customer's phone into the issue and notifies the manager with
 * CUSTOMER_CHANGED so the phone field follows. Returning from management with RESULT_OK rebuilds
 * the catalog.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.customers.CustomersActivity;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.Catalog;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.SpinnersValues;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.SpinnerFieldEdit;
import ru.gs.geotasks.tables.JCustomer;

public class CustomerNameFieldEdit extends SpinnerFieldEdit {
    /**
     * Only this request code is handled here; every other result goes to the spinner base class.
     */
    private final int MANAGE_CUSTOMERS_REQUEST_CODE = 1;

    public CustomerNameFieldEdit(IssueFieldsManagerEdit parentManager, boolean haveHead) {
        super(parentManager, haveHead);
    }

    @Override
    protected ICatalogItem getTaskDataItem() {
        return getIssue().getCustomer();
    }

    @Override
    public View initView(Context context, ViewGroup llFieldView) {
        ViewGroup part = (ViewGroup) llFieldView.findViewById(R.id.first_container);
        return super.initView(context, part);
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.customer);
    }

    @Override
    public String getRequiredCapabilities() {
        return "update_customer_info";
    }

    /**
     * Compares customer names only; the entry is added whenever a changed customer is set, so
     * clearing the customer adds nothing to the report.
     */
    @Override
    public void putChanges(List<ModifiedField> report, Resources resources) {
        JCustomer customerBefore = null;
        if (getIssue().getOriginal() != null) customerBefore = getIssue().getOriginal().getCustomer();
        JCustomer customerAfter = getIssue().getChanged().getCustomer();
        ModifiedField field = new ModifiedField(getFieldName(resources));
        if (customerBefore != null) field.setBefore(customerBefore.getName());
        if (customerAfter != null) {
            field.setAfter(customerAfter.getName());
            report.add(field);
        }
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA)
            initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from management reloads the list so the spinner matches the
        // customers as they now stand.
        if (requestCode == MANAGE_CUSTOMERS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (getIssue() != null)
                initData();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void initData() {
        Context context = parentManager.getParentActivity();
        List<JCustomer> listForCatalog = JCustomer.getNotDeletedCustomers();

        // A default is picked only when the issue has no customer and at least one customer
        // exists; with an empty list the issue stays without one.
        if (getTaskDataItem() == null && !listForCatalog.isEmpty()) {

            // Prefer the customer with a position and the lowest id, otherwise the lowest id overall
            JCustomer taskCustomer = null;
            for (JCustomer customer : listForCatalog) {
                if (customer.getPosition() != null) {
                    if (taskCustomer == null) {
                        taskCustomer = customer;
                    }
                    if (taskCustomer.getId() > customer.getId()) {
                        taskCustomer = customer;
                    }
                }
            }
            // Example: customers with ids 7 and 5 that have positions and id 3 without give 5, and
            // the issue point is set to its address; with no positioned customer the lowest id
            // overall is taken, here 3, and the point is left as it is.
            if (taskCustomer == null) {
                taskCustomer = listForCatalog.get(0);
                for (JCustomer customer : listForCatalog) {
                    if (customer.getId() < taskCustomer.getId()) {
                        taskCustomer = customer;
                    }

                }
            } else {
                getIssue().setPoint(taskCustomer.getAddress());
            }

            getIssue().setCustomer(taskCustomer);

        }
        List<ICatalogItem> listForCatalog2 = new LinkedList<ICatalogItem>();
        listForCatalog2.addAll(listForCatalog);
        // Pseudo-item carrying the ITEMS_MANAGEMENT id, appended last so it follows the real
        // customers; onItemSelected recognises it by that id.
        ICatalogItem onSelectedItem = new ICatalogItem() {
            @Override
            public String getName() {
                return (String) MyApp.getInstance().getString(R.string.contacts_management);
            }

            @Override
            public long getId() {
                return SpinnersValues.ITEMS_MANAGEMENT.getIndex();
            }

            @Override
            public boolean isDeleted() {
                return false;
            }
        };
        listForCatalog2.add(onSelectedItem);

        Catalog customerCatalog;
        // The choose-customer header is shown when there is no customer or it is deleted, and a
        // null header is passed otherwise.
        if (getTaskDataItem() == null || getTaskDataItem().isDeleted()) {
            customerCatalog = new Catalog(context.getString(R.string.choose_customer), listForCatalog2);
        } else {
            customerCatalog = new Catalog(null, listForCatalog2);
        }
        setHeaderIfNeedAndSetAdapter(customerCatalog, context);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected item's id picks the branch: the UNSELECTED id clears the customer, the
        // ITEMS_MANAGEMENT id opens management, and any other id is a real customer.
        if (getSelectedItem().getId() == SpinnersValues.UNSELECTED.getIndex()) {      // none
            getIssue().setCustomer(null);
        } else if (getSelectedItem().getId() == SpinnersValues.ITEMS_MANAGEMENT.getIndex()) {
            // The current customer is written back unchanged so picking the management entry does
            // not alter the issue.
            getIssue().setCustomer(getIssue().getCustomer());
            parentManager.getParentActivity().startActivityForResult(new Intent(parentManager.getParentActivity(), CustomersActivity.class), MANAGE_CUSTOMERS_REQUEST_CODE);
        } else {
            deletedItemInformationText.setVisibility(View.GONE);
            LatLng customerPosition = null;
            if (getIssue().getCustomer() != null)
                customerPosition = getIssue().getCustomer().getPosition();
            JCustomer selectedCustomer = (JCustomer) getSelectedItem();
            // The point follows the new customer only when it still equals the previous customer's
            // position and the new customer has a position; the point then takes the new address
            // and MAP_POINT lets other fields refresh.
            if (customerPosition != null && customerPosition.equals(getIssue().getPosition())) {
                if (selectedCustomer.getPosition() != null) {
                    getIssue().setPoint(selectedCustomer.getAddress());
                    parentManager.notifyHasUpdate(UpdateClause.MAP_POINT);
                }
            }
            getIssue().setCustomer((JCustomer) getSelectedItem());
        }

        // The issue phone mirrors the chosen customer's phone and is cleared when no customer is
        // set.
        if (getIssue().getChanged().getCustomer() != null)
            getIssue().setCustomerPhone(getIssue().getChanged().getCustomer().getPhone());
        else
            getIssue().setCustomerPhone(null);

        // Only a set customer is announced; clearing it sends no CUSTOMER_CHANGED.
        if (getIssue().getChanged().getCustomer() != null) {
            parentManager.notifyHasUpdate(UpdateClause.CUSTOMER_CHANGED);
        }
    }
}
