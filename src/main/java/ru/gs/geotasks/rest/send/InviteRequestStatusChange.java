/*
 * Carries a new invite status, optionally with a circle id; the one-argument constructor leaves
 * circleId null.
 */
package ru.gs.geotasks.rest.send;

import ru.gs.geotasks.rest.receive.invites.InviteStatus;

public class InviteRequestStatusChange {
    InviteStatus status;
    Long circleId;

    public InviteRequestStatusChange(InviteStatus status, Long circleId) {
        this.status = status;
        this.circleId = circleId;
    }

    public InviteRequestStatusChange(InviteStatus status) {
        this.status = status;
    }
}
