/*
 * Pairs a custom field id with its string value; the public constants expose the JSON keys used by
 * both fields.
 */
package ru.gs.geotasks.rest.receive;

import com.google.gson.annotations.SerializedName;

public class JCustomFieldData {

    public static final String FIELD_ID_NAME = "field_id";
    public static final String VALUE_NAME = "value";

    @SerializedName(FIELD_ID_NAME)
    private long mFieldId;

    @SerializedName(VALUE_NAME)
    private String mValue;

    public JCustomFieldData(long fieldId, String value) {
        mFieldId = fieldId;
        mValue = value;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if(o instanceof JCustomFieldData) {
            JCustomFieldData itemForCompare = (JCustomFieldData) o;
            // Equal only when both id and value match; the other object's value must be non-null
            // because equals is called on it.
            if(itemForCompare.getFieldId() == mFieldId && itemForCompare.getValue().equals(mValue)) {
                isEqual = true;
            }
        }

        return isEqual;
    }

    public long getFieldId() {
        return mFieldId;
    }

    public String getValue() {
        return mValue;
    }
}
