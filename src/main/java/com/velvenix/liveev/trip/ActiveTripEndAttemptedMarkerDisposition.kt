package com.velvenix.liveev.trip

/** Result of storing the end-attempted marker of an active trip. */
internal enum class ActiveTripEndAttemptedMarkerDisposition {
    /** Marker newly stored. */
    MARKED,

    /** Marker was already present. */
    ALREADY_MARKED,

    /** The trip was tombstoned before the marker could be stored. */
    TOMBSTONED,

    /** No trip journal exists. */
    ABSENT,
}
