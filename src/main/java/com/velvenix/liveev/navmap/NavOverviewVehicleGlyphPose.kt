/*
 * Immutable value holding latitude, longitude and bearing degrees, compared by value.
 */
package com.velvenix.liveev.navmap

internal data class NavOverviewVehicleGlyphPose(
    val latitude: Double,
    val longitude: Double,
    val bearingDegrees: Double,
)
