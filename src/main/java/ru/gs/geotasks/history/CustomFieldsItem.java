/*
 * Old and new values stay as Gson elements until read, and valueOf turns each into text.
 */
package ru.gs.geotasks.history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Change of a custom field. The field name holds "customFields" and the field's translit
 * ("customFields.translit"); a value is either plain or an object with "value", as the issue keeps
 * custom fields.
 */
public class CustomFieldsItem extends HistoryElement {
    private JsonElement oldValue, newValue;

    public String getCustomFieldTranslit() {
        // "customFields.abc" gives "abc"; a name without a dot is returned whole.
        int dot = fieldName.lastIndexOf('.');
        return dot >= 0 ? fieldName.substring(dot + 1) : fieldName;
    }

    @Override
    public String getOldValue() {
        return valueOf(oldValue);
    }

    @Override
    public String getNewValue() {
        return valueOf(newValue);
    }

    private static String valueOf(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            // {"value": 5} gives "5", and an object without "value" gives null.
            JsonElement value = ((JsonObject) element).get("value");
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
        // Arrays come back as their JSON text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
