/*
 * Outgoing request fields; phone and requestedId are both optional and default to null.
 */
package ru.gs.geotasks.rest.send

class RequestCreateEditData(
        var phone: String? = null,
        var requestedId: Long? = null
)
