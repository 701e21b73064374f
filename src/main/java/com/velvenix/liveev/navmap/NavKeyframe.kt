package com.velvenix.liveev.navmap

/**
 * One per-frame navigation snapshot: the matched position and bearing, the raw fix, and the
 * camera state.
 */
internal data class NavKeyframe(
    val routeEpoch: Int,
    val atMs: Double,
    val lat: Double,
    val lng: Double,
    val bearing: Double,
    val bearingOwnsPhysicalOverride: Boolean,
    val alongMeters: Double,
    val rawLat: Double,
    val rawLng: Double,
    val rawAtMs: Double,
    val speedMetersPerSecond: Double,
    val accuracyMeters: Double,
    val camLat: Double,
    val camLng: Double,
    val camZoom: Double,
    val camPitch: Double,
    val camBearing: Double,
)
