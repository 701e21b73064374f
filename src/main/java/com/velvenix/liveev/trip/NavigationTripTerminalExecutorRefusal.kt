/*
 * Reasons a terminal executor registration is refused, each paired with a wire string.
 */
package com.velvenix.liveev.trip

enum class NavigationTripTerminalExecutorRefusal(val wire: String) {
    NO_HOST_IDENTITY("noHostIdentity"),
    IDENTITY_MISMATCH("identityMismatch"),
    TRIP_TERMINATED("tripTerminated"),
    DUPLICATE_EXECUTOR("duplicateExecutor"),
}
