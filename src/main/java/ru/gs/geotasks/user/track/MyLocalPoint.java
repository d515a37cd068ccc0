/*
 * Adapts a tracker database location to the BasePoint interface so the track list and map can
 * treat local fixes like server track points.
 */
package ru.gs.geotasks.user.track;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.user.BasePoint;
import ru.gs.draralor.tracker.db.entity.TrackerLocalLocation;

public class MyLocalPoint implements BasePoint {
    TrackerLocalLocation location;

    public MyLocalPoint(TrackerLocalLocation location) {
        this.location = location;
    }

    @Override
    public double getLat() {
        return location.getLat();
    }

    @Override
    public double getLng() {
        return location.getLon();
    }

    @Override
    public long getTimeInMillis() {
        return location.getNavTime();
    }

    @Override
    public boolean isControl() {
        // Every local fix counts as a control point.
        return true;
    }

    @Override
    public String getInfo() {
        // Builds a fixed labelled sentence from six location fields read directly; a null field is
        // printed by String.format as null.
        return String.format("Координаты: %s,%s; Скорость: %s; Высота: %s; Точность: %s; Количество спутников: %s", location.lat, location.lon,
                location.speed, location.height, location.accuracy, location.gpsCount);
    }

    /**
     * Wraps each location in list order; an empty list gives an empty result.
     */
    public static List<MyLocalPoint> transformPoints(List<TrackerLocalLocation> locationList) {
        List<MyLocalPoint> myLocalPoints = new LinkedList<>();
        for (TrackerLocalLocation location : locationList) {
            myLocalPoints.add(new MyLocalPoint(location));
        }
        return myLocalPoints;
    }
}
