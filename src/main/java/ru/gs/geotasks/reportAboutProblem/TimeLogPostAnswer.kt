/*
 * Holds the id the server returns after a time log is posted.
 */
package ru.gs.geotasks.reportAboutProblem

data class TimeLogPostAnswer(val id: Long)
