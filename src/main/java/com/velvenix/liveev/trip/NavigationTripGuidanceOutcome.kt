package com.velvenix.liveev.trip

/**
 * What a write intent resolved to.
 */
sealed class NavigationTripGuidanceOutcome {
    /** A hold was started, identified by its command id and actuation. */
    data class Held(
        val commandId: String,
        val actuation: NavigationTripGuidanceActuation,
    ) : NavigationTripGuidanceOutcome()

    /** The trip is already held. */
    data class AlreadyHeld(val tripId: String) : NavigationTripGuidanceOutcome()

    /** A resume was started, identified by its command id and actuation. */
    data class Resumed(
        val commandId: String,
        val actuation: NavigationTripGuidanceActuation,
    ) : NavigationTripGuidanceOutcome()

    /**
     * Carries only the refusal reason; unlike Held and Resumed, no command id or actuation exists.
     */
    data class Refused(
        val refusal: NavigationTripGuidanceRefusal,
    ) : NavigationTripGuidanceOutcome()
}
