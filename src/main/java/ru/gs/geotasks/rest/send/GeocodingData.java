/*
 * Forms a geocoding request from a map position and a text query, and holds the types an answer is
 * read into. A LatLng is turned into a plain lat/lon pair, GeocodePoint, which both the request
 * and each answer item use. Answer items can also be built locally from a position and an address.
 */
package ru.gs.geotasks.rest.send;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GeocodingData {
    public GeocodePoint point;
    public String query;

    public GeocodingData(LatLng ll, String query) {
        point = new GeocodingData.GeocodePoint(ll);
        this.query = query;
    }

    public static class GeocodePoint {
        public double lat;
        public double lon;

        public GeocodePoint(LatLng ll) {
            this.lat = ll.latitude;
            this.lon = ll.longitude;
        }
    }

    public static class GeocodeAnswer {
        public String groupName;
        public List<GeocodeAnswerData> items;


        public static class GeocodeAnswerData{
            private long pkid;
            private GeocodePoint point;

            private String label;
            private String formattedLabel;
            private Integer zoom;

            public GeocodeAnswerData(LatLng position, String address, Integer zoom) {
                // The current time in milliseconds serves as the id of a locally built item, so
                // two items built in the same millisecond share it.
                this.pkid = System.currentTimeMillis();
                this.point = new GeocodePoint(position);
                this.label = address;
                this.formattedLabel = address;
                this.zoom = zoom;
            }
            public void changeAddress(String newAddress){
                label = newAddress;
                formattedLabel = newAddress;
            }
            public GeocodeAnswerData() {
            }

            public long getPkid() {
                return pkid;
            }

            public String getLabel() {
                return label;
            }

            public String getFormattedLabel() {
                return formattedLabel;
            }

            /**
             * Unboxes zoom, so calling this on an item whose zoom is null throws
             * NullPointerException.
             */
            public int getZoom() {
                return zoom;
            }

            public GeocodePoint getPoint() {
                return point;
            }

            @Override
            public String toString() {
                // Falls back to label when formattedLabel is empty; a null formattedLabel throws
                // NullPointerException here.
                return formattedLabel.isEmpty() ? label : formattedLabel;
            }
        }
    }
}
