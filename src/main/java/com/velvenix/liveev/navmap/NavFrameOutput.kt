/*
 * Immutable per-frame value holding vehicle position, camera pose (center, heading, zoom, pitch),
 * on-screen arrow bearing, optional split distance and optional render stats.
 */
package com.velvenix.liveev.navmap

data class NavFrameOutput(
    val vehicleCoordinate: NavGeoPoint,
    val cameraCenterCoordinate: NavGeoPoint,
    val cameraHeadingDegrees: Double,
    val zoom: Double,
    val pitchDegrees: Double,
    val arrowScreenBearingDegrees: Double,
    val splitAlongMeters: Double?,
    val projectSplitOntoRenderedArrow: Boolean = false,
    val followCamera: Boolean,
    val renderStats: Map<String, Any>?,
)
