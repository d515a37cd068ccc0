/*
 * Holds whether a circle is blocked and the message to show.
 */
package ru.gs.geotasks.rest.receive;

public class CircleBlockCause {
    String msg;
    boolean blocked;

    public String getBlockText() {
        return msg;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
