/*
 * Carries one internal circle name in a payload to be sent.
 */
package ru.gs.geotasks.rest.send

class CircleNameDataForSend(
    val internalName: String
)
