package com.velvenix.liveev.car

/**
 * Where the arrival cue currently stands.
 */
enum class CarArrivalSurface {
    /** No cue up. */
    NONE,

    /** The modal arrival alert is up. The dwell may arm. */
    MODAL,

    /** The toast shown instead of the modal because MAIN wasn't
     *  frontmost. The dwell may arm. */
    FALLBACK,

    /** The trip is being ended (the dwell fired, or an end was started). */
    ENDING,
}
