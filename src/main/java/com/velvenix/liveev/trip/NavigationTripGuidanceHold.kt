package com.velvenix.liveev.trip

/**
 * The record of a trip currently held in `routeKept`: the identity of
 * the trip that was held, the reason, and the hold sequence at the time.
 */
data class NavigationTripGuidanceHold(
    val tripId: String,
    val serviceEpoch: Long,
    val reason: NavigationTripGuidanceHoldReason,
    val holdSequence: Long,
)
