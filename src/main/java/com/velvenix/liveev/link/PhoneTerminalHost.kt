/*
 * Abstracts a host through which phone-side code observes trip guidance phases and terminal
 * executors, and asks a trip's registered executor to end that trip, getting the outcome back
 * through a completion callback.
 */
package com.velvenix.liveev.link

import com.velvenix.liveev.trip.NavigationTripExecutorTerminalOutcome
import com.velvenix.liveev.trip.NavigationTripGuidancePhaseObserving
import com.velvenix.liveev.trip.NavigationTripTerminalExecutorObserving
import com.velvenix.liveev.trip.NavigationTripTerminalReason

interface PhoneTerminalHost {
    fun addGuidancePhaseObserver(observer: NavigationTripGuidancePhaseObserving)
    fun addTerminalExecutorObserver(observer: NavigationTripTerminalExecutorObserving)
    /**
     * Lets a caller learn, per trip id, whether a registered executor exists to submit through.
     */
    fun hasTerminalExecutor(tripId: String): Boolean
    fun submitTerminalThroughRegisteredExecutor(
        tripId: String,
        reason: NavigationTripTerminalReason,
        completion: (NavigationTripExecutorTerminalOutcome) -> Unit,
    )
}
