package com.velvenix.liveev.trip

/**
 * Terminal command for a trip, bound to the service epoch it expects and
 * carrying the terminal reason.
 */
data class NavigationTripTerminalCommand(
    val commandId: String,
    val tripId: String,
    val expectedServiceEpoch: Long,
    val reason: NavigationTripTerminalReason,
)
