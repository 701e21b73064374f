package com.velvenix.liveev.trip

/**
 * Observer of the trip guidance phase.
 */
interface NavigationTripGuidancePhaseObserving {
    /** Called when the guidance phase changed. */
    fun navigationTripGuidancePhaseChanged(target: NavigationTripGuidanceTarget)
}
