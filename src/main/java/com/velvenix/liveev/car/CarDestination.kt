/*
 * A chosen destination whose coordinates and station id may be absent.
 */
package com.velvenix.liveev.car

data class CarDestination(
    val placeId: String,
    val label: String,
    val lat: Double?,
    val lng: Double?,
    val stationId: String?,
)
