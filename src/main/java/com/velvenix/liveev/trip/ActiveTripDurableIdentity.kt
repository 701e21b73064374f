package com.velvenix.liveev.trip

/** Durable identity of an active trip session. */
internal data class ActiveTripDurableIdentity(
    val sessionId: String,
    val routeFingerprint: String,
    val startedAt: String,
    val supersededPlanOwner: String?,
)
