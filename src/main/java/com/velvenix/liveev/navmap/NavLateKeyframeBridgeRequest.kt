/*
 * Immutable request naming the trigger, extrapolation time and optional route-epoch and
 * snapped-ownership requirements.
 */
package com.velvenix.liveev.navmap

internal data class NavLateKeyframeBridgeRequest(
    val trigger: NavContinuityBridgeTrigger,
    val extrapolationMs: Double,
    val requiredRouteEpoch: Int?,
    val requiredSnappedOwnership: Boolean?,
)
