/*
 * Maps visibility codes to constants: Gson reads them as the strings "0" and "1", while from takes
 * the Int.
 */
package ru.gs.geotasks.rest.receive.invites

import com.google.gson.annotations.SerializedName

enum class InviteVisibility(val type: Int) {
    @SerializedName("0")    PUBLIC(0),
    @SerializedName("1")    PRIVATE(1);

    companion object {
        fun from(findValue: Int): InviteVisibility = InviteVisibility.values().first { it.type == findValue }
    }
}
