/*
 * Maps numeric codes 0 and 1 to types; any other code makes from throw.
 */
package ru.gs.geotasks.rest.receive.invites

enum class InviteType(val type: Int) {
    INVITE(0),
    REQUEST(1);

    companion object {
        fun from(findValue: Int): InviteType = InviteType.values().first { it.type == findValue }
    }
}
