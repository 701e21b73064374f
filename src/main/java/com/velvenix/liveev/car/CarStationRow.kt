package com.velvenix.liveev.car

/**
 * A station row of the result feed. [lat]/[lng] feed the distance
 * measurement; [id] identifies the station.
 */
data class CarStationRow(
    val id: String,
    val name: String?,
    val available: Int?,
    val total: Int?,
    /** maximum power in kW */
    val kw: Double?,
    val verified: Boolean,
    val lat: Double,
    val lng: Double,
    /** pre-formatted rating text; null = no rating */
    val ratingText: String? = null,
)
