package ru.gs.geotasks.history;

/**
 * Change of the text. The translator shows only the new text, since the old one may be long.
 */
public class DescriptionItem extends HistoryElement {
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
