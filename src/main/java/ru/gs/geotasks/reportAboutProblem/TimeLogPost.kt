package ru.gs.geotasks.reportAboutProblem

/**
 * отправляем запрос со своими данными, после первого указания номера телефона
 */
data class TimeLogPost(
        var phone: Long,         // Номер телефона целым числом с кодом
        var platform: String,   // Инфа о платформе строкой (пример: android 7.1)
        var date: Long           // Дата в милисекундах (пример: 1531221297625)
)
