/*
 * Holds one frame of reducer output: the pose to render, its disposition, the linear progress, and
 * whether the entry is cinematic.
 */
package com.velvenix.liveev.navmap

internal data class NavGuidanceCameraEntryStep(
    val pose: NavGuidanceCameraPose,
    val disposition: NavGuidanceCameraEntryDisposition,
    val progress: Double,
    val cinematic: Boolean,
) {
    val isTransitioning: Boolean
        get() = disposition == NavGuidanceCameraEntryDisposition.TRANSITIONING
}
