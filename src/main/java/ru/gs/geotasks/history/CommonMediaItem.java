/*
 * Old and new file lists are compared by file id. getOldValue names the removed files and
 * getNewValue the added ones, each joined with ", ", so a list with no change gives "".
 */
package ru.gs.geotasks.history;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.tables.JFileInfo;

/**
 * Change of one of the media lists (photos, videos, sounds, files): each value is the list of the
 * files. The output names the files that were added and removed.
 */
public class CommonMediaItem extends HistoryElement {
    private List<JFileInfo> oldValue, newValue;

    /**
     * Files of the new value that the old value did not hold.
     */
    public List<JFileInfo> getNewFiles() {
        return difference(newValue, oldValue);
    }

    public List<JFileInfo> getRemovedFiles() {
        return difference(oldValue, newValue);
    }

    /**
     * Example: from [a(1), b(2)] without [b(2), c(3)] gives [a]. A null from gives an empty list,
     * a null without keeps all of from, and a file with a null id is never matched, so it is
     * always kept.
     */
    private static List<JFileInfo> difference(List<JFileInfo> from, List<JFileInfo> without) {
        List<JFileInfo> result = new LinkedList<>();
        if (from == null) return result;
        for (JFileInfo fileInfo : from) {
            boolean found = false;
            if (without != null) {
                for (JFileInfo other : without) {
                    if (other.getId() != null && other.getId().equals(fileInfo.getId())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) result.add(fileInfo);
        }
        return result;
    }

    @Override
    public String getOldValue() {
        return names(getRemovedFiles());
    }

    @Override
    public String getNewValue() {
        return names(getNewFiles());
    }

    /**
     * An empty list gives "", and two files give "a.jpg, b.jpg".
     */
    private static String names(List<JFileInfo> files) {
        StringBuilder sb = new StringBuilder();
        for (JFileInfo fileInfo : files) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(fileInfo.getName());
        }
        return sb.toString();
    }
}
