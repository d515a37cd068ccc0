/*
 * Type spinner placed inside first_container, working from a list of non-deleted types loaded once
 * in the constructor. On INIT_DATA or ASSIGN_DEP it gives a type-less issue the type with the
 * smallest id and rebuilds the catalog. That catalog carries a prompt item when the current type
 * is missing or deleted. A selection is mapped back to a JType from the cached list and stored on
 * the issue.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.content.Context;
import android.content.Intent;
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
import ru.gs.geotasks.tables.JType;

public class TypeFieldEdit extends SpinnerFieldEdit {
    /**
     * Loaded only at construction, so types that appear later are not offered. It is also the only
     * list getJTypeById searches.
     */
    List<JType> typeList = null;

    public TypeFieldEdit(IssueFieldsManagerEdit parentManager, boolean editMode) {
        super(parentManager, editMode);
        typeList =  JType.getNotDeletedTypes();
    }

    public View initView(Context context, ViewGroup rootView) {
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.first_container);

        return super.initView(context, containerView);
    }

    /**
     * Empty override, so activity results are ignored by this field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.issue_type);
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA || updateClause == UpdateClause.ASSIGN_DEP) {
            initData();
        }
    }

    public void initData() {
        Context context = parentManager.getParentActivity();

        // Picks the smallest id as the default. For ids 7, 3 and 12 the issue gets type 3. With an
        // empty list the issue keeps no type.
        if (getTaskDataItem() == null && !typeList.isEmpty()) {
            //нужно сделать миимальный id по умолчанию
            JType defaultType = typeList.get(0);
            for (JType jType : typeList) {
                if (jType.getId() < defaultType.getId())
                    defaultType = jType;
            }
            getIssue().setType(defaultType);
        }

        Catalog<JType> types;
        // A valid current type needs no prompt. A missing or deleted type gets the issue_type_edit
        // prompt so the spinner has something to show.
        if (getTaskDataItem() != null && !getTaskDataItem().isDeleted()) {
           types = new Catalog<>(null, typeList);
        } else {
            types = new Catalog<>(context.getString(R.string.issue_type_edit), typeList);
        }

        setHeaderIfNeedAndSetAdapter(types, context);
    }

    @Override
    public String getRequiredCapabilities() {
        return "update_type";
    }

    //работает через модифицирование объекта изнутри на основную activity
    @Override
    public void putChanges(List<ModifiedField> list, Resources resources) {
        JType originalType = getIssue().getOriginal() == null ? null : getIssue().getOriginal().getType();
        JType changedType = getIssue().getChanged().getType();

        ModifiedField modifiedField = new ModifiedField(getFieldName(resources));
        // The same rule as the status field: UNSELECTED ids count as no value, and the entry is
        // added only when the changed type is real. Names come from the name field.
        if (originalType != null && originalType.getId() != SpinnersValues.UNSELECTED.getIndex()) {
            modifiedField.setBefore(originalType.name);
        }

        if (changedType != null && changedType.getId() != SpinnersValues.UNSELECTED.getIndex()) {
            modifiedField.setAfter(changedType.name);
            list.add(modifiedField);
        }
    }

    @Override
    protected ICatalogItem getTaskDataItem() {
        return getIssue().getType();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The prompt item clears the type. A real choice also hides the deleted-item notice before
        // the type is set.
        if (getSelectedItem().getId() == SpinnersValues.UNSELECTED.getIndex())
            getIssue().setType(null);
        else {
            deletedItemInformationText.setVisibility(View.GONE);

            getIssue().setType(getJTypeById(getSelectedItem().getId()));
        }
    }

    /**
     * Linear scan that keeps the last match. An id missing from typeList, such as a deleted type's
     * id, yields null, which setType then receives.
     */
    private JType getJTypeById(long id) {
        JType result = null;
        for (JType type : typeList) {
            if (type.id == id) result = type;
        }

        return result;
    }
}
