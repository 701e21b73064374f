/*
 * Result of a terminal executor registration: Registered carries the accepted registration,
 * Refused carries its refusal reason.
 */
package com.velvenix.liveev.trip

sealed class NavigationTripTerminalExecutorRegistrationOutcome {
    data class Registered(
        val registration: NavigationTripTerminalExecutorRegistration,
    ) : NavigationTripTerminalExecutorRegistrationOutcome()

    data class Refused(val refusal: NavigationTripTerminalExecutorRefusal) :
        NavigationTripTerminalExecutorRegistrationOutcome()
}
