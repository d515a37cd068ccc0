/*
 * Copies a place's address, name, geometry and radius into a request body, with a getter and
 * setter for each so the values can be edited before sending.
 */
package ru.gs.geotasks.rest.send;

import ru.gs.geotasks.tables.JGeom;
import ru.gs.geotasks.tables.JPlace;

public class PlaceDataForSend {
    String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the four values once at construction; the setters later change only this object, not
     * the place it came from.
     */
    public PlaceDataForSend(JPlace place){
        this.address = place.getAddress();
        this.name = place.getName();
        this.geom = place.getGeom();
        radius = place.getRadius();
    }
    public void setName(String name) {
        this.name = name;
    }

    public JGeom getGeom() {
        return geom;
    }

    public void setGeom(JGeom geom) {
        this.geom = geom;
    }

    public long getRadius() {
        return radius;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    String name;
    JGeom geom;
    long radius;
}
