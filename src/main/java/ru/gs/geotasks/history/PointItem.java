/*
 * Holds the old and new point values of a history entry. Each value keeps a two-element
 * coordinates array. The text forms print element 0 and then element 1.
 */
package ru.gs.geotasks.history;

import com.google.android.gms.maps.model.LatLng;

public class PointItem extends HistoryElement {
    private PointValue newValue, oldValue;

    @Override
    public String getOldValue() {
        return oldValue.getCoordinates()[0] + " " + oldValue.getCoordinates()[1];
    }

    @Override
    public String getNewValue() {
        return newValue.getCoordinates()[0] + " " + newValue.getCoordinates()[1];
    }

    public LatLng getPointNewValueCoordinates() {
        // The array is read as longitude first: LatLng takes latitude, longitude, so the indices
        // are swapped. For coordinates {37.6, 55.7}, getNewValue gives "37.6 55.7" and this gives
        // LatLng(55.7, 37.6).
        return new LatLng(newValue.getCoordinates()[1], newValue.getCoordinates()[0]);
    }

    public LatLng getPointOldValueCoordinates() {
        return new LatLng(oldValue.getCoordinates()[1], oldValue.getCoordinates()[0]);
    }

    public static class PointValue {
        private double[] coordinates;
        private String type;

        public PointValue() {
        }

        public String getType() {
            return type;
        }

        public double[] getCoordinates() {
            return coordinates;
        }

    }
}
