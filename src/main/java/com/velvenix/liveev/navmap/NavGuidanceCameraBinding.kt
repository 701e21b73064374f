/*
 * Keys a camera binding by surface generation plus route and motion epochs.
 */
package com.velvenix.liveev.navmap

data class NavGuidanceCameraBinding(
    val surfaceGeneration: Long,
    val routeEpoch: Int,
    val motionEpoch: Int,
) {
    /**
     * True only when all three counters are non-negative; for example, routeEpoch -1 gives false.
     */
    internal val isValid: Boolean get() =
        surfaceGeneration >= 0L && routeEpoch >= 0 && motionEpoch >= 0
}
