package com.velvenix.liveev.trip

/** Platform-local capture of the live trip pointer. */
sealed class NavigationTripTerminalTarget {
    /**
     * NoTrip, Active and Tombstoned need no comment; Indeterminate and Ending are covered by their
     * own docs.
     */
    data object NoTrip : NavigationTripTerminalTarget()
    /**
     * Engine stalled; its epoch may match a cleared trip, so the compare-and-clear is refused —
     * never epoch-only reasoning.
     */
    data object Indeterminate : NavigationTripTerminalTarget()
    data class Active(val tripId: String, val serviceEpoch: Long) : NavigationTripTerminalTarget()
    /**
     * Holds the same (tripId, serviceEpoch) pair as Active, so the two differ only by variant,
     * never by field values.
     */
    data class Tombstoned(val tripId: String, val serviceEpoch: Long) : NavigationTripTerminalTarget()
    /**
     * A same-epoch continuation write while the pointer is still `active`.
     * `commandId` is platform-local, scoped to (tripId, serviceEpoch).
     */
    data class Ending(val tripId: String, val serviceEpoch: Long, val commandId: String) : NavigationTripTerminalTarget()
}
