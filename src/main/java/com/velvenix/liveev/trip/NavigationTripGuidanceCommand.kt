package com.velvenix.liveev.trip

/**
 * A guidance command for a trip: its id, the trip id, the service epoch it expects, the guidance
 * intent and the hold reason.
 */
data class NavigationTripGuidanceCommand(
    val commandId: String,
    val tripId: String,
    val expectedServiceEpoch: Long,
    val intent: NavigationTripGuidanceIntent,
    val reason: NavigationTripGuidanceHoldReason,
)
