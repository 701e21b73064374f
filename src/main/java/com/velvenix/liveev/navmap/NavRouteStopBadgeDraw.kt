package com.velvenix.liveev.navmap

/** One stop badge the map layer should place. */
data class NavRouteStopBadgeDraw(
    val sid: String,
    val latitude: Double,
    val longitude: Double,
    val icon: String,
    val scale: Double,
    val opacity: Double,
    val isGhost: Boolean,
)
