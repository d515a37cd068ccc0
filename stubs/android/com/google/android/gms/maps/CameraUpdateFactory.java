// Stand-in for Play services maps' CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, frame) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, frame) -> new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, frame) -> new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, frame) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /** The camera that shows the whole box inside the map's view, less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, frame) -> {
            double width = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
            if (width < 0) {
                width += 1;
            }
            double height = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
            double freeWidth = frame.width - frame.left - frame.right - 2.0 * padding;
            double freeHeight = frame.height - frame.top - frame.bottom - 2.0 * padding;
            LatLng center = new LatLng(Projection.latitude((Projection.worldY(bounds.southwest.latitude)
                    + Projection.worldY(bounds.northeast.latitude)) / 2), bounds.getCenter().longitude);
            float zoom = current.zoom;
            // Before layout, or when padding leaves no room, the zoom stays as it is, unlike Play
            // services, which throws IllegalStateException when the map has not been laid out.
            if (freeWidth > 0 && freeHeight > 0) {
                // the world is 256 dp wide at zoom 0 and doubles with each zoom level
                double scale = Math.min(freeWidth / Math.max(width, 1e-12), freeHeight / Math.max(height, 1e-12));
                zoom = (float) (Math.log(scale / (256 * frame.density)) / Math.log(2));
            }
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
