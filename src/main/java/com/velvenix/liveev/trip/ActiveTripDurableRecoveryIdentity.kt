package com.velvenix.liveev.trip

/** Recovery identity of an active trip from its lease and committed head. */
internal data class ActiveTripDurableRecoveryIdentity(
    val tripId: String,
    val expiresAtMillis: Long,
    val headGeneration: Long,
    val headRevision: Long,
    val headLeaseIdentity: String,
)
