package com.velvenix.liveev.trip

/**
 * Durable end-attempted marking: `recordEndAttemptedMarker` persists the marker and reports the
 * resulting [ActiveTripEndAttemptedMarkerDisposition] (or a failure) through `completion`.
 */
internal fun interface NavigationTripEndAttemptedMarking {
    /**
     * Completion receives either the resulting disposition or the failure that stopped the marker
     * being recorded.
     */
    fun recordEndAttemptedMarker(
        completion: (Result<ActiveTripEndAttemptedMarkerDisposition>) -> Unit,
    )
}
