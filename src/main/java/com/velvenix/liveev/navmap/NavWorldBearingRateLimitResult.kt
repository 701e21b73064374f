/*
 * Carries screen and world bearings in degrees, plus a wasLimited flag.
 */
package com.velvenix.liveev.navmap

internal data class NavWorldBearingRateLimitResult(
    val screenBearingDegrees: Double,
    val worldBearingDegrees: Double,
    val wasLimited: Boolean,
)
