package com.velvenix.liveev.navmap

/**
 * Map-layer render state for one route-stop badge. [selected] marks the selected badge.
 */
data class NavRouteStopBadgeRecord(
    val sid: String,
    val latitude: Double,
    val longitude: Double,
    var selected: Boolean,
    var icon: String,
    var grow: Boolean = false,
)
