package com.velvenix.liveev.link

import com.velvenix.liveev.trip.NavigationTripGuidanceTarget

/** Applies a new host guidance target: consumes the phone plan, clears a finished phone trip and republishes. */
internal class PhoneDirectionsCoordinatorNavigationTripGuidancePhaseChanged(
    private val coordinator: PhoneDirectionsCoordinator,
    private val target: NavigationTripGuidanceTarget,
) : Runnable {
    /**
     * Targets are compared through their witnesses, so a repeated target with the same witness
     * consumes nothing and clears nothing, but it is still stored and republished.
     */
    override fun run() {
        val previous = coordinator.guidanceTargetWitness(coordinator.hostGuidanceTarget)
        val next = coordinator.guidanceTargetWitness(target)
        if (previous != next) {
            // Any other target kind leaves the phone plan untouched.
            when (target) {
                is NavigationTripGuidanceTarget.Guidance,
                is NavigationTripGuidanceTarget.RouteKept,
                -> coordinator.planRecord().consume("tripStarted")
                is NavigationTripGuidanceTarget.Terminal -> coordinator.planRecord().consume("tripTerminal")
                else -> {}
            }
        }
        if (previous != next && target is NavigationTripGuidanceTarget.Terminal) {
            // A phone trip is cleared, together with its unavailable projection, only when its id
            // matches the terminal target's trip.
            if (coordinator.phone?.tripId == target.tripId) {
                coordinator.phone = null
                coordinator.unavailablePhoneProjection = null
                coordinator.log("phoneCleared", "tripTerminal")
            }
        }
        // The target is stored only after the witness comparison, so the previous value can still
        // be read above.
        coordinator.hostGuidanceTarget = target
        coordinator.publishCurrent()
    }
}
