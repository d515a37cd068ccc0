/*
 * Base for fields picked from a catalog in a spinner. getBlockPartView inflates the spinner,
 * setHeaderIfNeedAndSetAdapter binds the catalog and picks the first item from the subclass's
 * current value, and the field itself listens for selections.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.Catalog;
import ru.gs.geotasks.issue.fieldblocks.CatalogAdapter;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.issue.fieldblocks.ObservableFieldEdit;

public abstract class SpinnerFieldEdit extends ObservableFieldEdit implements AdapterView.OnItemSelectedListener {

    boolean haveHeader;
    protected Spinner spinner;

    public SpinnerFieldEdit(IssueFieldsManagerEdit issueFieldsManager, boolean haveHeader) {
        super(issueFieldsManager);
        this.haveHeader = haveHeader;
    }

    @Override
    public boolean haveHeader() {
        return haveHeader;
    }

    /**
     * Covers three cases. With no current item it selects position 0 and hides the notice. A
     * deleted item also selects position 0 but shows its name followed by the deleted-from-system
     * string. Any other item selects the position the catalog gives for its id. getBlockPartView
     * must run first so the spinner exists.
     */
    protected void setHeaderIfNeedAndSetAdapter(Catalog catalog, Context context) {

        ICatalogItem taskDataItem = getTaskDataItem();
        if (taskDataItem == null) {
            setAdapter(context, catalog, 0);
            deletedItemInformationText.setVisibility(View.GONE);
        } else {
            if (taskDataItem.isDeleted()) {
                deletedItemInformationText.setVisibility(View.VISIBLE);
                deletedItemInformationText.setText(taskDataItem.getName() + context.getString(R.string.deleted_from_system));
                setAdapter(context, catalog, 0);
            } else {
                deletedItemInformationText.setVisibility(View.GONE);
                setAdapter(context, catalog, catalog.getSelectedPosition(taskDataItem.getId()));
            }
        }
    }

    /**
     * Despite its name, selectedId goes to setSelection as a list position. Each call builds a new
     * adapter, and the listener is registered after the selection is set.
     */
    public void setAdapter(Context context, Catalog catalog, int selectedId) {
        CatalogAdapter adapter = new CatalogAdapter(context, catalog.getItems());
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedId);
        spinner.setOnItemSelectedListener(this);
    }

    protected abstract ICatalogItem getTaskDataItem();

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View getBlockPartView(Context context, ViewGroup viewGroup) {
        View contactRootView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, viewGroup, false);
        spinner = (Spinner) contactRootView.findViewById(R.id.spinner_field);

        return contactRootView;
    }

    /**
     * The cast holds while the adapter's items are ICatalogItem; Spinner returns null when nothing
     * is selected.
     */
    public ICatalogItem getSelectedItem() {
        return (ICatalogItem) spinner.getSelectedItem();
    }
}
