/*
 * Status spinner placed inside first_container. On INIT_DATA it fills a catalog with every stored
 * JStatus. Choosing an item writes the status id into the issue and broadcasts STATUS_CHANGED.
 * putChanges then compares the original and changed statuses by name.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.Catalog;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.SpinnersValues;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.SpinnerFieldEdit;
import ru.gs.geotasks.tables.JStatus;

public class StatusSpinnerFieldEdit extends SpinnerFieldEdit {
    public StatusSpinnerFieldEdit(IssueFieldsManagerEdit parentManager, boolean haveHeader) {
        super(parentManager, haveHeader);
    }

    @Override
    protected ICatalogItem getTaskDataItem() {
        return getIssue().getStatus();
    }

    @Override
    public View initView(Context context, ViewGroup rootView) {
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.first_container);

        return super.initView(context, containerView);
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.issue_status);
    }

    @Override
    public String getRequiredCapabilities() {
        return "update_status";
    }

    //работает через модифицирование объекта изнутри на основную activity
    @Override
    public void putChanges(List<ModifiedField> list, Resources resources) {
        JStatus originalStatus = getIssue().getOriginal() == null ? null : getIssue().getOriginal().getStatus();
        JStatus newStatus = getIssue().getChanged().getStatus();

        ModifiedField modifiedField = new ModifiedField(getFieldName(resources));
        // A status whose id equals the UNSELECTED index counts as no value. Before is filled only
        // from a real original status, and the entry is added only when the new status is real.
        // For example, original "Open" with the new status cleared adds nothing.
        if (originalStatus != null && originalStatus.getId() != SpinnersValues.UNSELECTED.getIndex()) {
            modifiedField.setBefore(originalStatus.getName());
        }

        if (newStatus != null && newStatus.getId() != SpinnersValues.UNSELECTED.getIndex()) {
            modifiedField.setAfter(newStatus.getName());
            list.add(modifiedField);
        }

    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            initData();
        }
    }

    public void initData() {
        Context context = parentManager.getParentActivity();
        Catalog<JStatus> statuses;
        // Without a header, the catalog starts with a choose_status prompt item; with a header,
        // the null title means no prompt is shown.
        if (!haveHeader())
            statuses = new Catalog<>(context.getString(R.string.choose_status), JStatus.listAll(JStatus.class));
        else
            statuses = new Catalog<>(null, JStatus.listAll(JStatus.class));

        setHeaderIfNeedAndSetAdapter(statuses, context);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Picking the prompt item, whose id is the UNSELECTED index, clears the issue's status to
        // null instead of storing that index.
        if (getSelectedItem().getId() == SpinnersValues.UNSELECTED.getIndex())
            getIssue().setStatusId(null);
        else
            getIssue().setStatusId(getSelectedItem().getId());

        // Sent on every selection, including when the status is cleared.
        parentManager.notifyHasUpdate(UpdateClause.STATUS_CHANGED);
    }
}
