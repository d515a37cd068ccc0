/*
 * Declares the read access for the stored CommonSettings record.
 */
package ru.gs.draralor.tracker.db.dao;

import ru.gs.draralor.tracker.db.entity.CommonSettings;

public interface CommonSettingsDao {
    CommonSettings get();
}
