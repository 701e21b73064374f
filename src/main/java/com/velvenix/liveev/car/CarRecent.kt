package com.velvenix.liveev.car

/** A recent-visit row. [lat]/[lng] are null for rows that have no coordinates. */
data class CarRecent(
    val placeId: String,
    val label: String,
    val lat: Double?,
    val lng: Double?,
)
