package ru.gs.geotasks.places;

import ru.gs.geotasks.tables.JUser;

/**
 * An arrival at (inside) or a departure from a place by a circle member, at a date in epoch
 * milliseconds, as the server's place events list gives it.
 */
public class JPlaceEvent {
    private boolean inside;
    private JUser user;
    private long date;

    public boolean isInside() {
        return inside;
    }

    public JUser getUser() {
        return user;
    }

    public long getDate() {
        return date;
    }
}
