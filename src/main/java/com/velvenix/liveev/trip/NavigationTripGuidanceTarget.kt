/*
 * Five immutable target cases, of which Guidance, RouteKept and Terminal carry a trip id and
 * service epoch. Phase and output permission follow from the case alone, so a Terminal target
 * keeps its trip identity but reports no phase.
 */
package com.velvenix.liveev.trip

/**
 * Immutable guidance target. Only [Guidance] and [RouteKept] map to a phase;
 * only [Guidance] allows guidance output.
 */
sealed class NavigationTripGuidanceTarget {
    data class Guidance(
        val tripId: String,
        val serviceEpoch: Long,
    ) : NavigationTripGuidanceTarget()

    data object Indeterminate : NavigationTripGuidanceTarget()
    data object NoTrip : NavigationTripGuidanceTarget()

    data class RouteKept(
        val tripId: String,
        val serviceEpoch: Long,
    ) : NavigationTripGuidanceTarget()

    data class Terminal(
        val tripId: String,
        val serviceEpoch: Long,
    ) : NavigationTripGuidanceTarget()

    /**
     * A null phase covers Indeterminate, NoTrip and Terminal alike, so callers must check the type
     * to tell them apart.
     */
    val phase: NavigationTripGuidancePhase?
        get() = when (this) {
            Indeterminate -> null
            NoTrip -> null
            is Guidance -> NavigationTripGuidancePhase.GUIDANCE
            is RouteKept -> NavigationTripGuidancePhase.ROUTE_KEPT
            is Terminal -> null
        }

    val allowsGuidanceOutput: Boolean get() = this is Guidance
}
