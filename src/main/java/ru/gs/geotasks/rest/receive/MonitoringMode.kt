/*
 * Describes a location-monitoring mode that Gson reads from the server's JSON. It sets which
 * provider to use, whether activity recognition and geofencing are on, and the intervals,
 * thresholds and accuracy limits for sending positions. A nested Provider holds the provider's
 * type and mode strings.
 */
package ru.gs.geotasks.rest.receive

import com.google.gson.annotations.SerializedName

class MonitoringMode(
    @field:SerializedName("id")
    val id: Long,
    @field:SerializedName("title")
    val title: String,
    @field:SerializedName("description")
    val description: String,
    @field:SerializedName("provider")
    val provider: Provider,
    @field:SerializedName("useActivityRecognition")
    val useActivityRecognition: Boolean,
    @field:SerializedName("useGeoFence")
    val useGeoFence: Boolean,
    @field:SerializedName("geoFenceRadius")
    val geoFenceRadius: Int?,
    @field:SerializedName("usePlacesForSleep")
    val usePlacesForSleep: Boolean,
    @field:SerializedName("locationSendingInterval")
    val locationSendingInterval: Int,
    @field:SerializedName("stillToSleepThreshold")
    val stillToSleepThreshold: Int?,
    @field:SerializedName("inPlaceAreaForSleepThreshold")
    val inPlaceAreaForSleepThreshold: Int?,
    @field:SerializedName("maxPlaceRadiusForGeoFence")
    val maxPlaceRadiusForGeoFence: Int?,
    @field:SerializedName("maxAccuracyError")
    val maxAccuracyError: Int,
    @field:SerializedName("fastActTimeInt")
    val fastActTimeInt: Int?,
    @field:SerializedName("fastActDistanceInt")
    val fastActDistanceInt: Int?,
    @field:SerializedName("walkingActTimeInt")
    val walkingActTimeInt: Int?,
    @field:SerializedName("walkingActDistanceInt")
    val walkingActDistanceInt: Int?,
    @field:SerializedName("timeIntWithoutAr")
    val timeIntWithoutAr: Int?,
    @field:SerializedName("distanceIntWithoutAr")
    val distanceIntWithoutAr: Int?,
    @field:SerializedName("hardLevel")
    val hardLevel: Double,
    @field:SerializedName("default")
    val isDefault: Boolean
) {

    class Provider(
        @field:SerializedName("type")
        val type: String,
        @field:SerializedName("mode")
        val mode: String
        )

}
