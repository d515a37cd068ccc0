/*
 * Marks what a stored issue row is for. Each constant's index equals its ordinal, and valueOf(int)
 * scans for a matching index, returning null when none matches.
 */
package ru.gs.geotasks.issue;

public enum RowMission {
    STORE(0),
    UPDATE(1),
    CREATE(2);

    private final int index;

    RowMission(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static RowMission valueOf(int index) {
        for (RowMission mission : values()) {
            if (mission.index == index) {
                return mission;
            }
        }
        return null;
    }
}
