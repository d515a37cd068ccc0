/*
 * Base for an issue field block. initView inflates a shared template with a header, a lock icon
 * and a container, fills the container from the subclass's getBlockPartView, and attaches the
 * template to the parent. The allowed and denied states toggle the lock and recursively enable or
 * disable everything inside the container. The view fields are assigned only in initView, so
 * setOnLockClickListener, uiEnable, uiDisable and uiHide need initView to have run.
 */
package ru.gs.geotasks.issue.fieldblocks;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Set;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IFieldEdit;

public abstract class FieldEditBlock implements IFieldEdit {

    public static void setVisible(View v) {
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the view visible before changing its enabled state, so disabling also shows it. Groups
     * are walked down to every descendant, because setEnabled on a ViewGroup does not reach its
     * children. A null view is ignored.
     */
    public static void setEnabled(View v, boolean value) {
        if (v != null) {
            setVisible(v);
            if (v instanceof ViewGroup) {
                setEnableGroup((ViewGroup)v, value);
            } else {
                v.setEnabled(value);
            }
        }
    }

    private static void setEnableGroup(ViewGroup vg, boolean value) {
        vg.setEnabled(value);
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnableGroup((ViewGroup)child, value);
            } else {
                child.setEnabled(value);
            }
        }
    }

    /**
     * Uses GONE, so the hidden view takes no layout space.
     */
    public static void setInvisible(View v) {
        if (v != null) v.setVisibility(View.GONE);
    }


    protected View mainContainer;
    protected TextView header;
    protected View lock;
    protected FrameLayout fieldViewContainer;
    protected TextView deletedItemInformationText;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // do nothing, just override for children vars
    }

    @Override
    public void setOnLockClickListener(View.OnClickListener listener) {
        // The lock and the container both get the listener, so a tap on the lock or on the field's
        // content area reports through it.
        lock.setOnClickListener(listener);
        fieldViewContainer.setOnClickListener(listener);
    }

    @Override
    public View initView(Context context, ViewGroup parent) {
        // Inflated without attaching so the views can be set up before the addView at the end.
        mainContainer = LayoutInflater.from(context).inflate(R.layout.field_template, parent, false);
        deletedItemInformationText = (TextView) mainContainer.findViewById(R.id.deleted_item_information);
        header = (TextView)mainContainer.findViewById(R.id.header);
        String fieldName = getFieldName(context.getResources());
        header.setText(fieldName);
        lock = mainContainer.findViewById(R.id.lock);
        // The field name and capability string are stored as tags on the lock, so one shared lock
        // listener can tell which field was tapped and what it requires.
        lock.setTag(R.string.tag_field_name, fieldName);
        lock.setTag(R.string.tag_field_capabilities, getRequiredCapabilities());
        fieldViewContainer = (FrameLayout)mainContainer.findViewById(R.id.container);
        if (!haveHeader()) {
            header.setVisibility(View.GONE);
        }
        // getBlockPartView receives the outer parent, not the template's container it is added to.
        fieldViewContainer.addView(getBlockPartView(context, parent));
        parent.addView(mainContainer);
        return mainContainer;
    }

    @Override
    public void setUiStateAllowed(Set<String> capabilityIDs){
        uiEnable();
    }

    @Override
    public void setUiStateDenied(Set<String> capabilityIDs){
        uiDisable();
    }

    public abstract View getBlockPartView(Context context, ViewGroup parent);

    /**
     * Hides the lock and enables the content; uiDisable shows the lock and disables the content.
     */
    public void uiEnable() {
        setInvisible(lock);
        setEnabled(fieldViewContainer, true);
    }

    public void uiDisable() {
        setVisible(lock);
        setEnabled(fieldViewContainer, false);
    }

    /**
     * Header and lock are hidden only when the block has a header, while the content container is
     * hidden in every case.
     */
    public void uiHide() {
        if (haveHeader()) {
            setInvisible(header);
            setInvisible(lock);
        }
        setInvisible(fieldViewContainer);
    }

}
