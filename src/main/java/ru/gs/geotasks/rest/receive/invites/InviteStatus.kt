/*
 * Lists five invite states, each mapped by Gson to its lowercase name and found by from.
 */
package ru.gs.geotasks.rest.receive.invites

import com.google.gson.annotations.SerializedName

enum class InviteStatus(val status: String) {
    @SerializedName("new")    NEW("new"),
    @SerializedName("moderated") MODERATED("moderated"),
    @SerializedName("refused") REFUSED("refused"),
    @SerializedName("accepted") ACCEPTED("accepted"),
    @SerializedName("canceled") CANCELED("canceled");

    companion object {
        /**
         * Compares exactly, so "New" or an unknown status throws NoSuchElementException.
         */
        fun from(findValue: String): InviteStatus = InviteStatus.values().first { it.status == findValue }
    }
}
