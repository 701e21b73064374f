package com.velvenix.liveev.navmap

/** Compact fingerprint of a route geometry. */
data class NavRouteGeometryFingerprint(
    val count: Int,
    val firstLat: Double,
    val firstLng: Double,
    val lastLat: Double,
    val lastLng: Double,
    val sampledHash: Int,
)
