/*
 * Maps the two catalog kinds, type and priority, to fixed integer indices.
 */
package ru.gs.geotasks.issue;

public enum CatalogCircleDataType {
    TYPE(0),
    PRIORITY(1);

    private final int index;

    CatalogCircleDataType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Scans values() linearly; an index matching no constant, such as 2, returns null instead of
     * throwing.
     */
    public static CatalogCircleDataType valueOf(int index) {
        for (CatalogCircleDataType type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return null;
    }
}
