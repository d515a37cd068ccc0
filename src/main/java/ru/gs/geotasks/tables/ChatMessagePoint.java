/*
 * Converts base points into chat message points, stores them through Sugar ORM and reads back
 * those of one stored message. The link to the message is set with setParentMessageDbId before
 * saving.
 */
package ru.gs.geotasks.tables;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A map point attached to a chat message: zoom, address and geometry, as BasePoint keeps them. The
 * owning message's database id stays on the device.
 */
public class ChatMessagePoint extends SugarRecord<ChatMessagePoint> {
    @Expose
    private int zoom;
    @Expose
    private String address;
    @Expose
    private JGeom geom;
    private Long parentMessageDbId;

    public ChatMessagePoint() {
    }

    /**
     * Takes zoom, address and geometry from the base point; the message link stays null until set.
     */
    public ChatMessagePoint(BasePoint basePoint) {
        this.zoom = basePoint.getZoom();
        this.address = basePoint.getAddress();
        this.geom = basePoint.getGeom();
    }

    /**
     * Gives one point per base point, in the same order; an empty input gives an empty list.
     */
    public static List<ChatMessagePoint> getChatMessagePointListFromBasePointsList(List<BasePoint> basePoints) {
        List<ChatMessagePoint> points = new ArrayList<>();
        for (BasePoint basePoint : basePoints) {
            points.add(new ChatMessagePoint(basePoint));
        }
        return points;
    }

    /**
     * Returns the rows of one message, in DB_ID order.
     */
    public static List<ChatMessagePoint> getPointsByMessageDbId(Long messageDbId) {
        return find(ChatMessagePoint.class, "PARENT_MESSAGE_DB_ID = ?", new String[]{String.valueOf(messageDbId)}, null, "DB_ID", null);
    }

    @Override
    public void save() {
        // The geometry row must exist before the point can refer to it, as JPlace does.
        if (geom != null)
            geom.save();
        super.save();
    }

    public void setParentMessageDbId(Long parentMessageDbId) {
        this.parentMessageDbId = parentMessageDbId;
    }

    public int getZoom() {
        return zoom;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Without geometry there is no position, so callers get null instead of an exception.
     */
    public LatLng getLatLng() {
        return geom == null ? null : geom.getLatLng();
    }
}
