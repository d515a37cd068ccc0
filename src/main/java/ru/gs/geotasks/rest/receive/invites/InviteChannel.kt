/*
 * Maps the two invite channel strings to constants, both for Gson's annotated names and for lookup
 * by string.
 */
package ru.gs.geotasks.rest.receive.invites

import com.google.gson.annotations.SerializedName

enum class InviteChannel(val channel: String) {
    @SerializedName("phone")    PHONE("phone"),
    @SerializedName("email")    EMAIL("email");

    companion object {
        /**
         * Throws NoSuchElementException when no channel matches the string exactly.
         */
        fun from(findValue: String): InviteChannel = InviteChannel.values().first { it.channel == findValue }
    }
}
