/*
 * Declares a timed map point with coordinates, an info string and a control flag.
 */
package ru.gs.geotasks.user;

public interface BasePoint {

    long getTimeInMillis();

    String getInfo();

    boolean isControl();

    double getLat();

    double getLng();

}
