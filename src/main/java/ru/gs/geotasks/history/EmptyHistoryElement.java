package ru.gs.geotasks.history;

import android.text.SpannableString;

/**
 * Stands for a change that cannot be shown (an array value of an unknown field); the translator
 * drops it from the list before output.
 */
public class EmptyHistoryElement extends HistoryElement {

    @Override
    public String getOldValue() {
        return "";
    }

    @Override
    public String getNewValue() {
        return "";
    }

    @Override
    public SpannableString getTextForOutput() {
        return new SpannableString("");
    }
}
