/*
 * Base for menu rows of ITEM type that have no label and no subtitle; subclasses get the Context
 * passed at construction.
 */
package ru.gs.geotasks.nav.list;

import android.content.Context;

public abstract class MenuItem implements MenuRow {

    protected Context context;

    public MenuItem(Context context) {
        this.context = context;
    }

    @Override
    public RowType getType() {
        return RowType.ITEM;
    }

    @Override
    public boolean hasLabel() {
        return false;
    }

    @Override
    public String getSubTitle() {
        return null;
    }
}
