/*
 * Carries north and east speeds in metres per second, plus a wasLimited flag.
 */
package com.velvenix.liveev.navmap

internal data class NavVectorBearingRateLimitResult(
    val northMetersPerSecond: Double,
    val eastMetersPerSecond: Double,
    val wasLimited: Boolean,
)
