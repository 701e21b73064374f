package com.velvenix.liveev.trip

/** A guidance target paired with its generation. */
data class NavigationTripGuidanceEnvelope(
    val target: NavigationTripGuidanceTarget,
    val generation: Long,
)
