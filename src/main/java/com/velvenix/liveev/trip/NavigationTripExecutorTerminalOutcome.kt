package com.velvenix.liveev.trip

/** The outcome of a terminal executor command: executed, already terminal, coalesced with an
 * in-flight command, or refused. */
sealed class NavigationTripExecutorTerminalOutcome {
    data class Executed(val commandId: String) : NavigationTripExecutorTerminalOutcome()
    /**
     * Carries the trip id rather than a command id.
     */
    data class AlreadyTerminal(val tripId: String) : NavigationTripExecutorTerminalOutcome()
    data class Coalesced(val commandId: String) : NavigationTripExecutorTerminalOutcome()
    /**
     * The refusal is one of the enum's fixed wire-token cases.
     */
    data class Refused(val refusal: NavigationTripExecutorTerminalRefusal) : NavigationTripExecutorTerminalOutcome()
}
