/*
 * Pairs a phone number and a platform string with a date held as a Long.
 */
package ru.gs.geotasks.reportAboutProblem

data class TimeLogVerifications(val phone: Long, var platform: String, val date: Long)
