package com.velvenix.liveev.trip

/**
 * The trip guidance phases, with their wire values.
 */
enum class NavigationTripGuidancePhase(val wire: String) {
    /** Normal foreground guidance. */
    GUIDANCE("guidance"),

    /** Guidance is held with the route kept. */
    ROUTE_KEPT("routeKept"),
}
