/*
 * Adapts a NavigationTripAuthority to PhoneTerminalHost so code written against that interface can
 * query executors, submit terminals and register observers; it keeps no state beyond the authority
 * reference.
 */
package com.velvenix.liveev.link

import com.velvenix.liveev.trip.NavigationTripAuthority
import com.velvenix.liveev.trip.NavigationTripExecutorTerminalOutcome
import com.velvenix.liveev.trip.NavigationTripGuidancePhaseObserving
import com.velvenix.liveev.trip.NavigationTripTerminalExecutorObserving
import com.velvenix.liveev.trip.NavigationTripTerminalReason

/** Bridges [NavigationTripAuthority]'s phone-executor APIs onto the [PhoneTerminalHost] seam.
 * Delegates directly to `NavigationTripAuthority` — this wrapper adds nothing of its own.
 */
class AuthorityPhoneTerminalHost(private val authority: NavigationTripAuthority) : PhoneTerminalHost {
    override fun hasTerminalExecutor(tripId: String): Boolean = authority.hasTerminalExecutor(tripId)

    override fun addTerminalExecutorObserver(observer: NavigationTripTerminalExecutorObserving) {
        authority.addTerminalExecutorObserver(observer)
    }

    /**
     * The trip id, reason and completion lambda reach the authority unchanged, so whether and when
     * completion runs, and with which outcome, is decided entirely by the authority.
     */
    override fun submitTerminalThroughRegisteredExecutor(
        tripId: String,
        reason: NavigationTripTerminalReason,
        completion: (NavigationTripExecutorTerminalOutcome) -> Unit,
    ) {
        authority.submitTerminalThroughRegisteredExecutor(
            tripId,
            reason,
            completion,
        )
    }

    /**
     * The observer is handed straight to the authority and no reference to it is kept in this
     * host.
     */
    override fun addGuidancePhaseObserver(observer: NavigationTripGuidancePhaseObserving) {
        authority.addGuidancePhaseObserver(observer)
    }
}
