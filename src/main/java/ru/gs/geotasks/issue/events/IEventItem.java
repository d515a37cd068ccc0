package ru.gs.geotasks.issue.events;

import android.text.SpannedString;

import java.util.List;

import ru.gs.geotasks.tables.JFileInfo;

/**
 * Interface to distinguish between JComments and HistoryItems records
 */
public interface IEventItem {

    SpannedString getText();

    long getId();

    long getDate();

    Long getUserId();

    /**
     * Integer, so it may be null when the record carries no type.
     */
    Integer getType();

    List<JFileInfo> getFiles();
}
