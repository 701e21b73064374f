/*
 * Lists the reasons a terminal executor command is refused, as carried by
 * NavigationTripExecutorTerminalOutcome.Refused, each with a string wire token.
 */
package com.velvenix.liveev.trip

enum class NavigationTripExecutorTerminalRefusal(val wire: String) {
    HOST_NO_TRIP("hostNoTrip"),
    HOST_INDETERMINATE("hostIndeterminate"),
    TRIP_MISMATCH("tripMismatch"),
    NO_EXECUTOR("noExecutor"),
    HOST_REJECTED("hostRejected"),
    EXECUTOR_FAILED("executorFailed"),
}
