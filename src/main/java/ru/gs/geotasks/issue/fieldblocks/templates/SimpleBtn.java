/*
 * Base for a single button placed among issue fields. It inflates the button layout, lets the
 * subclass set it up and attaches it. The editing hooks of the field interface are empty and
 * report no name, no changes, no header and no required capabilities.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;
import java.util.Set;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.edit.IFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;

public abstract class SimpleBtn implements IFieldEdit {

    protected EditableIssue editableIssue;
    protected View divider;
    protected Button button;
    protected Context context;
    /**
     * The manager given to the constructor; here it is only stored for subclasses.
     */
    protected IssueFieldsManagerBrowse parentManager;

    public SimpleBtn(IssueFieldsManagerBrowse parentActivity) {
        parentManager = parentActivity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String getFieldName(Resources resources) {
        return null;
    }

    @Override
    public View initView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        View view = inflater.inflate(R.layout.simple_btn, viewGroup, false);
        button = (Button) view.findViewById(R.id.simple_button);
        divider = view.findViewById(R.id.simple_btn_divider);
        // Runs after the button and divider are looked up and before the view is added, so
        // subclasses can configure both and adjust layout params before the parent lays the view
        // out.
        tuneViews();
        viewGroup.addView(view);
        return view;
    }

    @Override
    public boolean haveHeader() {
        return false;
    }

    @Override
    public void putChanges(List<ModifiedField> list, Resources resources) {
    }

    @Override
    public String getRequiredCapabilities() {
        return null;
    }

    @Override
    public void setUiStateAllowed(Set<String> set) {
    }

    @Override
    public void setUiStateDenied(Set<String> set) {
    }

    protected abstract void tuneViews();
}
