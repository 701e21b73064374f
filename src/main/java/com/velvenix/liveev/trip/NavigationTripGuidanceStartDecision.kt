package com.velvenix.liveev.trip

/**
 * Outcome of admitting a guidance-family foreground start: either admitted or
 * refused with a [NavigationTripGuidanceStartRefusal].
 */
sealed class NavigationTripGuidanceStartDecision {
    data object Admitted : NavigationTripGuidanceStartDecision()
    /**
     * Refused always carries exactly one reason; there is no reason-less refusal.
     */
    data class Refused(val refusal: NavigationTripGuidanceStartRefusal) : NavigationTripGuidanceStartDecision()
}
