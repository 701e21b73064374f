package com.velvenix.liveev.trip

/**
 * The trip guidance write intents.
 */
enum class NavigationTripGuidanceIntent(val wire: String) {
    /** Hold guidance while keeping the route. */
    HOLD_KEEPING_ROUTE("holdKeepingRoute"),

    /** Resume guidance. */
    RESUME("resume"),
}
