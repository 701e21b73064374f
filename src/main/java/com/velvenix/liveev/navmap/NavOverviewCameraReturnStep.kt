/*
 * One step's result: the pose to apply (null when STALE), its disposition and progress.
 */
package com.velvenix.liveev.navmap

internal data class NavOverviewCameraReturnStep(
    val pose: NavGuidanceCameraPose?,
    val disposition: NavOverviewCameraReturnDisposition,
    val progress: Double,
) {
    val isTransitioning: Boolean get() = disposition == NavOverviewCameraReturnDisposition.TRANSITIONING
}
