package ru.gs.geotasks.history;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * One field change of a history entry: the field's name and its old and new values. Each subclass
 * holds the values in the shape the server sends for its kind of field; the translator fills the
 * readable name and values before the change is shown.
 */
public abstract class HistoryElement {
    protected String fieldName;
    /**
     * Set by HistoryElementFieldsTranslator; not part of the JSON.
     */
    protected transient String fieldNameForOutput;
    protected transient String oldValueForOutput;
    protected transient String newValueForOutput;

    public abstract String getOldValue();

    public abstract String getNewValue();

    public String getFieldName() {
        return fieldName;
    }

    /**
     * "Name: old → new", with the name in bold; a missing old value gives "Name: new".
     */
    public SpannableString getTextForOutput() {
        String name = fieldNameForOutput != null ? fieldNameForOutput : fieldName;
        String oldValue = oldValueForOutput != null ? oldValueForOutput : getOldValue();
        String newValue = newValueForOutput != null ? newValueForOutput : getNewValue();

        String text = name + ": ";
        if (oldValue != null && !oldValue.isEmpty()) {
            text += oldValue + " \u2192 ";
        }
        text += newValue == null ? "" : newValue;

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
