/*
 * Forwards pan gestures to the view. Begin stops the browse follow tagged "pan" and marks a move
 * as active, and each move records manual camera activity. End clears the flag and then settles.
 */
package com.velvenix.liveev.navmap

import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

internal class NavMapMoveListener(
    private val view: NavMapLibreView,
) : MapLibreMap.OnMoveListener {
    override fun onMoveBegin(detector: MoveGestureDetector) {
        view.stopPhoneBrowseFollowForGesture("pan")
        view.manualMoveGestureActive = true
        view.recordManualCameraActivity()
    }

    override fun onMove(detector: MoveGestureDetector) {
        view.recordManualCameraActivity()
    }

    override fun onMoveEnd(detector: MoveGestureDetector) {
        // The flag is cleared before settling, so settleManualCameraActivity sees this pan as
        // finished.
        view.manualMoveGestureActive = false
        view.settleManualCameraActivity()
    }
}
