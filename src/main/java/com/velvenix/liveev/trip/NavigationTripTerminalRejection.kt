/*
 * Reasons a terminal request is rejected; unlike the other enums here, no wire string.
 */
package com.velvenix.liveev.trip

enum class NavigationTripTerminalRejection {
    NO_ACTIVE_TRIP,
    UNKNOWN_TRIP,
    STALE_EPOCH,
    END_ATTEMPTED_WRITE_FAILED,
}
