package com.velvenix.liveev.trip

/**
 * Why a write intent was refused.
 */
enum class NavigationTripGuidanceRefusal(val wire: String) {
    /**
     * The wire strings are stored separately, so renaming a constant leaves them unchanged.
     */
    HOST_NO_TRIP("hostNoTrip"),
    HOST_INDETERMINATE("hostIndeterminate"),
    TRIP_MISMATCH("tripMismatch"),
    TRIP_TERMINATED("tripTerminated"),
    NOT_HELD("notHeld"),
}
