package com.velvenix.liveev.trip

/**
 * Reason a guidance-family foreground start is refused, with its wire value.
 */
enum class NavigationTripGuidanceStartRefusal(val wire: String) {
    /**
     * Renaming this constant leaves its wire value unchanged; only the string is sent out.
     */
    TRIP_TERMINATED("tripTerminated"),
}
