/*
 * Contract for saving TrackerGlobalLocation records and counting, reading or deleting the first N
 * per sender settings id.
 */
package ru.gs.draralor.tracker.db.dao;

import java.util.List;

import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;

public interface GlobalLocationDao {
    void save(TrackerGlobalLocation globalLocation);

    void deleteFirstNItems(int count, String senderSettingsId);

    int count();

    int count(String senderSettingsId);

    List<TrackerGlobalLocation> getFirstNItems(int count, String senderSettingsId);
}
