/*
 * Sync state of a stored row. Rows store ordinal(), which equals each index here, and valueOf(int)
 * maps it back or returns null when unknown.
 */
package ru.gs.geotasks.issue;

public enum RowState {
    NORMAL(0),
    NEED_SEND(1),
    NEED_DELETE(2);

    private final int index;

    RowState(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static RowState valueOf(int index) {
        for (RowState state : values()) {
            if (state.index == index) {
                return state;
            }
        }
        return null;
    }
}
