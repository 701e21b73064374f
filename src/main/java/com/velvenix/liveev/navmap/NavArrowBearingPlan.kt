/*
 * Bundles a world target bearing in degrees with its source and four boolean flags; data-class
 * equality compares all six properties.
 */
package com.velvenix.liveev.navmap

internal data class NavArrowBearingPlan(
    val worldTargetBearingDegrees: Double,
    val source: NavArrowWorldBearingSource,
    val ordinarySnappedEligible: Boolean,
    val ordinarySnappedDerivativeIsValid: Boolean,
    val usesFastTrajectoryScreenFilter: Boolean,
    val usesOwnershipWorldBearingRateLimiter: Boolean,
)
