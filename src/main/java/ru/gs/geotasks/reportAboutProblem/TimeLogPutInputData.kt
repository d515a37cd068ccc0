package ru.gs.geotasks.reportAboutProblem

/**
 * Входящие данные для отправки логов
 */
data class TimeLogPutInputData constructor(
    var phone: Long,
    var userName: String = "",
    var feedbackChannel: String = "",
    var comment: String = ""
)
