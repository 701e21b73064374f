/*
 * Identifies one executor by trip, service epoch, runtime and executor generations, and owner.
 */
package com.velvenix.liveev.trip

data class NavigationTripTerminalExecutorRegistration(
    val tripId: String,
    val serviceEpoch: Long,
    val runtimeGeneration: Long,
    val executorGeneration: Long,
    val ownerKind: NavigationTripTerminalExecutorOwner,
)
