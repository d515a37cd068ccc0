/*
 * One navigation menu row: text, icon and action resources, an optional preference-keyed label,
 * and a target fragment.
 */
package ru.gs.geotasks.nav.list;

public interface MenuRow {

    RowType getType();

    String getTitle();

    String getSubTitle();

    int getIconRes();

    int getActionRes();

    boolean hasLabel();

    String getLabelKey();

    FragmentInfo getFragmentInfo();
}
