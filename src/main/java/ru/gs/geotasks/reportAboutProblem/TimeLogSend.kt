/*
 * Callback pair that reports whether sending a time log failed or succeeded.
 */
package ru.gs.geotasks.reportAboutProblem

interface TimeLogSend {
    fun onFailure(throwable: Throwable)
    fun onSuccess()
}
