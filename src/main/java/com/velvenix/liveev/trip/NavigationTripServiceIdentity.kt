package com.velvenix.liveev.trip

/**
 * Identity of the running trip service: the trip, its service epoch and the
 * writer lease token.
 */
data class NavigationTripServiceIdentity(
    val tripId: String?,
    val serviceEpoch: Long,
    val writerLeaseToken: String,
)
