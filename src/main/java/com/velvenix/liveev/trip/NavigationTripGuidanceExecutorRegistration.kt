package com.velvenix.liveev.trip

/**
 * Identity of a registered route-guidance executor: the trip, the
 * epochs and the executor generation, plus who owns the executor.
 */
data class NavigationTripGuidanceExecutorRegistration(
    val tripId: String,
    val serviceEpoch: Long,
    val runtimeGeneration: Long,
    val executorGeneration: Long,
    val ownerKind: NavigationTripGuidanceExecutorOwner,
)
