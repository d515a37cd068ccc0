/*
 * Stores a location-monitoring mode as a Sugar ORM record and applies it to TrackerManager for one
 * sender id. The nested JProvider holds a provider type and mode string, which it maps to a
 * LocationManager provider or a fused-API priority. setMonitoringMode first makes sure base
 * settings exist for the sender, then pushes the provider, the activity intervals, the sleep
 * thresholds, the geofence settings, the accuracy limit and the sending interval. When a needed
 * optional value is null, the related setter is skipped, except for the geofence radius, which
 * falls back to 0. Saving writes the provider before the mode itself.
 */
package ru.gs.geotasks.tables

import com.orm.SugarRecord

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.rest.ServerFactory
import ru.gs.draralor.tracker.TrackerManager
import ru.gs.draralor.tracker.core.enums.FusedPriority
import ru.gs.draralor.tracker.core.enums.LmProviderType

class JMonitoringMode() : SugarRecord<JMonitoringMode>() {

    var id = -1L //Идентификатор на сервере

    //Название режима
    var title = ""
    var description = "" //Описание режима

    //Поставщик
    class JProvider() : SugarRecord<JMonitoringMode>() {

        /**
         * Stays -1 until set, and save() matches stored rows by this value, so a -1 provider can
         * pick up the dbId of another row that also has id -1.
         */
        var id = -1L //Идентификатор на сервере
        var type = ""
        var mode = ""

        constructor(type: String, mode: String) : this() {
            this.type = type
            this.mode = mode
        }

        /**
         * Maps the stored strings to a tracker setting and leaves the tracker unchanged when
         * either string is unrecognized. For example, type "fused_api" with mode "low_power" calls
         * setFusedProvider with PRIORITY_LOW_POWER, while type "location_manager" with mode "wifi"
         * calls nothing.
         */
        fun setProvider(senderId: String) {
            if (type == "location_manager") {
                val providerType = when (mode) {
                    "passive" -> LmProviderType.PASSIVE_PROVIDER
                    "gps" -> LmProviderType.GPS_PROVIDER
                    "network" -> LmProviderType.NETWORK_PROVIDER
                    else -> null
                }
                if (providerType != null) {
                    TrackerManager.setLocationManagerProvider(senderId, providerType)
                }
            } else if (type == "fused_api") {
                val priority = when (mode) {
                    "high_accuracy" -> FusedPriority.PRIORITY_HIGH_ACCURACY
                    "low_power" -> FusedPriority.PRIORITY_LOW_POWER
                    "balanced_accuracy" -> FusedPriority.PRIORITY_BALANCED_POWER_ACCURACY
                    else -> null
                }
                if (priority != null) {
                    TrackerManager.setFusedProvider(senderId, priority)
                }
            }
        }

        override fun save() {
            // The query orders by DB_ID with limit "1", so at most one row comes back; the loop
            // takes its dbId, and then super.save() writes onto that row instead of leaving dbId
            // null.
            if (dbId == null) { //Берём dbId уже сохранённой записи с тем же id, если она есть
                val oldList =
                    find(JMonitoringMode::class.java, "id = ?", arrayOf(id.toString()), null, "DB_ID", "1")
                for (old in oldList) {
                    dbId = old.dbId
                }
            }
            super.save()
        }
    }

    var provider = JProvider() //поставщик определения координат

    var locationSendingInterval = -1 //Интервал между передаей координат на сервер

    var maxAccuracyError = -1 //Максимально допустимая погрешность при определении настоящего положения

    var hardLevel = -1.0 //Суровость

    var useActivityRecognition = false //использовать распознавание движения на устройстве
    var useGeoFence = false //использовать геозаграждения
    /**
     * Read only through the elvis operator in setMonitoringMode, so null reaches the tracker as
     * radius 0.
     */
    var geoFenceRadius: Int? = null //Радиус используемых геозаграждений

    var usePlacesForSleep = false //использовать метки для остановки передачи координат

    //Следующие значения определяют нужно ли приостанавливать слежение.
    var stillToSleepThreshold: Int? = null //несмещения
    var inPlaceAreaForSleepThreshold: Int? = null //стояния
    var maxPlaceRadiusForGeoFence: Int? = null //радиус гео-ограждения при остановке

    //Интервалы запроса положения в зависимости от распознанной активности.
    var fastActTimeInt: Int? = null //временной интервал для режима высоких скоростей
    var fastActDistanceInt: Int? = null //м.
    var walkingActTimeInt: Int? = null //временной интервал для режима средних скоростей
    var walkingActDistanceInt: Int? = null //м.
    var timeIntWithoutAr: Int? = null //временной интервал, если не используется распознавание
    var distanceIntWithoutAr: Int? = null //м.

    var isDefault = false //Стандартный (используется по умолчанию)

    /**
     * Base settings are written only if the tracker reports none for this sender, so the account
     * id, daemon URL and port captured the first time are kept on later calls.
     */
    fun setMonitoringMode(senderId: String) {
        if (!TrackerManager.areBaseSettingsSet(senderId)) {
            TrackerManager.setBaseSettings(senderId, MyApp.getAccount().id, ServerFactory.getDaemonUrl(), ServerFactory.getDaemonPort())
        }
        provider.setProvider(senderId)
        TrackerManager.setUseActivityRecognition(senderId, useActivityRecognition)
        // The four-argument form takes the fast and walking intervals; the two-argument form takes
        // a single time and distance pair. If any value needed by the chosen branch is null, no
        // intervals are sent, and the tracker keeps whatever it had before.
        if (useActivityRecognition) {
            val ft = fastActTimeInt
            val fd = fastActDistanceInt
            val wt = walkingActTimeInt
            val wd = walkingActDistanceInt
            if (ft != null && fd != null && wt != null && wd != null) {
                TrackerManager.setActivityProperties(senderId, ft, fd, wt, wd)
            }
        } else {
            val t = timeIntWithoutAr
            val d = distanceIntWithoutAr
            if (t != null && d != null) {
                TrackerManager.setActivityProperties(senderId, t, d)
            }
        }
        TrackerManager.setUsePlacesForSleepMode(senderId, usePlacesForSleep)
        if (usePlacesForSleep) {
            val moving = stillToSleepThreshold
            val lastOnPlace = inPlaceAreaForSleepThreshold
            if (moving != null && lastOnPlace != null) {
                TrackerManager.setStillToSleepThreshold(senderId, moving)
                TrackerManager.setInPlaceAreaToSleepThreshold(senderId, lastOnPlace)
            }
        }
        // The flag is always sent, even when false. The radius is sent with it as well, with 0
        // standing in for a null radius.
        TrackerManager.setUseGeoFenceForSleepMode(senderId, useGeoFence, geoFenceRadius ?: 0)
        if (useGeoFence) {
            maxPlaceRadiusForGeoFence?.let {
                TrackerManager.setMaxPlaceRadiusForGeoFence(senderId, it)
            }
        }
        // Both values are sent without checks, so a mode built with the no-argument constructor
        // passes its -1 defaults through.
        TrackerManager.setMaxAccuracyError(senderId, maxAccuracyError)
        TrackerManager.setLocationSendingInterval(senderId, locationSendingInterval)
    }

    /**
     * The provider is saved first, so its own save() has already resolved its dbId by the time the
     * mode's record is written.
     */
    override fun save() {
        provider.save()
        super.save()
    }

    /**
     * Copies each argument into the property of the same name. Any property that is not set here
     * keeps its default, such as -1 or null.
     */
    constructor(
        id: Long, title: String, description: String,
        provider: JProvider,
        useActivityRecognition: Boolean,
        useGeoFence: Boolean,
        geoFenceRadius: Int?,
        usePlacesForSleep: Boolean,
        locationSendingInterval: Int,
        stillToSleepThreshold: Int?,
        inPlaceAreaForSleepThreshold: Int?,
        maxPlaceRadiusForGeoFence: Int?,
        maxAccuracyError: Int,
        fastActTimeInt: Int?,
        fastActDistanceInt: Int?,
        walkingActTimeInt: Int?,
        walkingActDistanceInt: Int?,
        timeIntWithoutAr: Int?,
        distanceIntWithoutAr: Int?,
        hardLevel: Double,
        isDefault: Boolean
    ) : this() {
        this.id = id
        this.title = title
        this.description = description
        this.provider = provider
        this.useActivityRecognition = useActivityRecognition
        this.useGeoFence = useGeoFence
        this.geoFenceRadius = geoFenceRadius
        this.usePlacesForSleep = usePlacesForSleep
        this.locationSendingInterval = locationSendingInterval
        this.stillToSleepThreshold = stillToSleepThreshold
        this.inPlaceAreaForSleepThreshold = inPlaceAreaForSleepThreshold
        this.maxPlaceRadiusForGeoFence = maxPlaceRadiusForGeoFence
        this.maxAccuracyError = maxAccuracyError
        this.fastActTimeInt = fastActTimeInt
        this.fastActDistanceInt = fastActDistanceInt
        this.walkingActTimeInt = walkingActTimeInt
        this.walkingActDistanceInt = walkingActDistanceInt
        this.timeIntWithoutAr = timeIntWithoutAr
        this.distanceIntWithoutAr = distanceIntWithoutAr
        this.hardLevel = hardLevel
        this.isDefault = isDefault
    }
}
