/*
 * Kinds of rows that a MenuRow reports through getType.
 */
package ru.gs.geotasks.nav.list;

public enum RowType {
    HEADER, ITEM, ACCOUNT;
}
