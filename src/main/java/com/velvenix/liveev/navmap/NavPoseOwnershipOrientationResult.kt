/*
 * Bearing in degrees paired with its angular rate in degrees per second.
 */
package com.velvenix.liveev.navmap

internal data class NavPoseOwnershipOrientationResult(
    val bearingDegrees: Double,
    val angularVelocityDegreesPerSecond: Double,
)
