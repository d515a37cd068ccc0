/*
 * Holds one field change as display text: the name is fixed once the object is built, while before
 * and after stay mutable so a change found in steps can be filled in later.
 */
package ru.gs.geotasks.issue.fieldblocks;

/**
 * One locally changed field of an issue: its name and its value before and after the change, as
 * text for the user. A missing "before" means the field had no value.
 */
public class ModifiedField {
    private String fieldName;
    private String before;
    private String after;

    /**
     * Leaves before and after null until the setters fill them.
     */
    public ModifiedField(String fieldName) {
        this.fieldName = fieldName;
    }

    public ModifiedField(String fieldName, String before, String after) {
        this.fieldName = fieldName;
        this.before = before;
        this.after = after;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }
}
