package com.velvenix.liveev.navmap

/** A map coordinate in degrees. */
data class NavGeoPoint(
    val latitude: Double,
    val longitude: Double,
)
