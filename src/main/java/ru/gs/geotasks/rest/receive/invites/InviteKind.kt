/*
 * Names the in and out invite directions for Gson and for lookup by string.
 */
package ru.gs.geotasks.rest.receive.invites

import com.google.gson.annotations.SerializedName

enum class InviteKind(val value: String) {
    @SerializedName("in")   IN("in"),
    @SerializedName("out")  OUT("out");

    companion object {
        /**
         * Throws NoSuchElementException for any value other than "in" or "out".
         */
        fun from(findValue: String): InviteKind = InviteKind.values().first { it.value == findValue }
    }

}
