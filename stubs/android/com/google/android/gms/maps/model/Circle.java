// Stand-in for Play services maps' Circle: a circle kept by the map until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private final CircleOptions options;

    /** Made by the map, which keeps it in owner. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        // Getters read options live, so later option changes show; Play services copies them.
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public void remove() {
        owner.remove(this);
    }
}
