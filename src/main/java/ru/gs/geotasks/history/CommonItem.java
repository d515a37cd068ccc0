/*
 * Both getters return the stored strings unchanged, so either value may be null, which means no
 * value on that side.
 */
package ru.gs.geotasks.history;

/**
 * Change of a plain field (type, status, priority, assignee, customer, phone, dates): the values are
 * the server's strings or numbers, kept as text.
 */
public class CommonItem extends HistoryElement {
    private String oldValue, newValue;

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public String getNewValue() {
        return newValue;
    }
}
