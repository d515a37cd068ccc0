/*
 * Contract for storing GaugeData records and counting, reading or deleting the first N per sender
 * settings id.
 */
package ru.gs.draralor.tracker.db.dao;

import java.util.List;

import ru.gs.draralor.tracker.db.entity.GaugeData;

public interface GaugeDataDao {
    void save(GaugeData gaugeData);

    void deleteFirstNItems(int count, String senderSettingsId);

    int count();

    int count(String senderSettingsId);

    List<GaugeData> getFirstNItems(int count, String senderSettingsId);
}
