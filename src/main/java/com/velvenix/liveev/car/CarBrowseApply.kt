package com.velvenix.liveev.car

/**
 * applyRowsOnly returns only MALFORMED, STALE or ROWS_ONLY.
 */
enum class CarBrowseApply {
    /** Payload unusable - old state kept untouched. */
    MALFORMED,
    /** Request serial older than the newest one - dropped. */
    STALE,
    /** Row pass only: markers untouched. */
    ROWS_ONLY,
    /** Marker and row pass applied. */
    APPLIED,
}
