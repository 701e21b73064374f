/*
 * Holds the result of an executor registration attempt: either the accepted registration identity
 * or the single reason it was refused.
 */
package com.velvenix.liveev.trip

sealed class NavigationTripGuidanceExecutorRegistrationOutcome {
    data class Registered(
        val registration: NavigationTripGuidanceExecutorRegistration,
    ) : NavigationTripGuidanceExecutorRegistrationOutcome()

    data class Refused(
        val refusal: NavigationTripGuidanceExecutorRefusal,
    ) : NavigationTripGuidanceExecutorRegistrationOutcome()
}
