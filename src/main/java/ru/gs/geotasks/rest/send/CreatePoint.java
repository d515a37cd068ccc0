/*
 * Copies an issue point's geometry and address into the point object that task and comment
 * requests carry.
 */
package ru.gs.geotasks.rest.send;

import ru.gs.geotasks.tables.JGeom;
import ru.gs.geotasks.tables.JIssuePoint;

public class CreatePoint {
    protected JGeom geom;
    protected String address;

    public CreatePoint(JIssuePoint p) {
        geom = p.geom;
        address = p.address;
    }
}
