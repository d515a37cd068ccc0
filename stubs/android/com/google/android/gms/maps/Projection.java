// Stand-in for Play services maps' Projection: screen pixels to and from LatLng, Web Mercator around the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** The map view's size, padding and density when the projection was taken. */
    static final class Frame {
        final int width;
        final int height;
        final int left;
        final int top;
        final int right;
        final int bottom;
        final float density;

        Frame(int width, int height, int left, int top, int right, int bottom, float density) {
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.density = density;
        }
    }

    private final CameraPosition camera;
    private final Frame frame;

    Projection(CameraPosition camera, Frame frame) {
        this.camera = camera;
        this.frame = frame;
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize();
        // The camera's tilt and bearing are ignored here, so points are placed as on a flat map
        // facing north, unlike Play services.
        double x = centerX() + (worldX(location.longitude) - worldX(camera.target.longitude)) * size;
        double y = centerY() + (worldY(location.latitude) - worldY(camera.target.latitude)) * size;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize();
        double x = worldX(camera.target.longitude) + (point.x - centerX()) / size;
        double y = worldY(camera.target.latitude) + (point.y - centerY()) / size;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, frame.height));
        LatLng northeast = fromScreenLocation(new Point(frame.width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private double worldSize() {
        return 256 * frame.density * Math.pow(2, camera.zoom);
    }

    private double centerX() {
        return (frame.left + frame.width - frame.right) / 2.0;
    }

    private double centerY() {
        return (frame.top + frame.height - frame.bottom) / 2.0;
    }

    /** Longitude to x in [0, 1) of the Web Mercator world. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to y in [0, 1] of the Web Mercator world, 0 at the north. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
