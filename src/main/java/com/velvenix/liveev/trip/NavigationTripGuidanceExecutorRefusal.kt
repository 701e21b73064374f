package com.velvenix.liveev.trip

/**
 * Why an executor registration is refused.
 */
enum class NavigationTripGuidanceExecutorRefusal(val wire: String) {
    /**
     * Each wire string is independent of the constant name; renaming a constant leaves it
     * unchanged.
     */
    NO_HOST_IDENTITY("noHostIdentity"),
    IDENTITY_MISMATCH("identityMismatch"),
    TRIP_TERMINATED("tripTerminated"),
    DUPLICATE_EXECUTOR("duplicateExecutor"),
}
