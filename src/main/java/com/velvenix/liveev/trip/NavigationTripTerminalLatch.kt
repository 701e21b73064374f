/*
 * Terminal state of a trip: epoch, phase, reason and terminal sequence.
 */
package com.velvenix.liveev.trip

data class NavigationTripTerminalLatch(
    val tripId: String,
    val serviceEpoch: Long,
    val phase: NavigationTripTerminalPhase,
    val reason: NavigationTripTerminalReason,
    val terminalSequence: Long,
)
