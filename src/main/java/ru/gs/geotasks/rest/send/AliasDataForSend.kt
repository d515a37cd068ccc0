/*
 * Carries a single alias string in a payload to be sent.
 */
package ru.gs.geotasks.rest.send

class AliasDataForSend(
    val alias: String
)
