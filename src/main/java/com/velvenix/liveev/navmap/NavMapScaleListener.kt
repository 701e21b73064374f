/*
 * Forwards pinch gestures to the view. Begin stops the browse follow tagged "pinch" and marks
 * scaling as active, and each scale step records manual activity. End clears the flag and then
 * settles, with no enabled check at any step.
 */
package com.velvenix.liveev.navmap

import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap

internal class NavMapScaleListener(
    private val view: NavMapLibreView,
) : MapLibreMap.OnScaleListener {
    override fun onScaleBegin(detector: StandardScaleGestureDetector) {
        view.stopPhoneBrowseFollowForGesture("pinch")
        view.manualScaleGestureActive = true
        view.recordManualCameraActivity()
    }

    override fun onScale(detector: StandardScaleGestureDetector) {
        view.recordManualCameraActivity()
    }

    override fun onScaleEnd(detector: StandardScaleGestureDetector) {
        view.manualScaleGestureActive = false
        view.settleManualCameraActivity()
    }
}
