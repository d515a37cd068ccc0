/*
 * Maps the legacy gauge packet table through Sugar ORM; each row holds one packet as raw bytes.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

/**
 * The gauge packets queued by the app before the tracker module took over sending (the tracker
 * keeps its own in Room). Nothing writes it any more; TrackingManager's one-time migration
 * deletes what is left, with the old location tables.
 */
public class GaugeData extends SugarRecord<GaugeData> {
    private byte[] mData; // protobuf-encoded packet waiting to be sent

    public GaugeData() {}
}
