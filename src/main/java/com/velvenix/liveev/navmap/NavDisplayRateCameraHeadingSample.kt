/*
 * Bundles one immutable sample of heading values (degrees, degrees per second and degrees per
 * second squared) with boolean flags. Nothing is computed here, so each value keeps whatever its
 * producer stored.
 */
package com.velvenix.liveev.navmap

/**
 * Being a data class, it compares by all nineteen fields and can be changed field by field with
 * copy.
 */
internal data class NavDisplayRateCameraHeadingSample(
    val headingDegrees: Double,
    val unwrappedHeadingDegrees: Double,
    val unwrappedTargetHeadingDegrees: Double,
    val requestedUnwrappedDeltaDegrees: Double,
    val renderedUnwrappedDeltaDegrees: Double,
    val requestedAngularVelocityDegreesPerSecond: Double,
    val angularVelocityDegreesPerSecond: Double,
    val appliedAccelerationDegreesPerSecondSquared: Double,
    val lagDegrees: Double,
    val accelerationLimited: Boolean,
    val speedLimited: Boolean,
    val targetVelocityLimited: Boolean,
    val stoppingProtectionActive: Boolean,
    val stoppingProtectionInfeasible: Boolean,
    val lagRecoveryActive: Boolean,
    val lagLimitExceeded: Boolean,
    val routeEpochChanged: Boolean,
    val settledExactly: Boolean,
)
