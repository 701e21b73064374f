/*
 * Forwards rotate gestures to the view, with the same begin, update and end pattern as pan.
 * Rotation only counts as manual activity while phoneGuidanceGesturesEnabled is true.
 */
package com.velvenix.liveev.navmap

import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.maps.MapLibreMap

internal class NavMapRotateListener(
    private val view: NavMapLibreView,
) : MapLibreMap.OnRotateListener {
    override fun onRotateBegin(detector: RotateGestureDetector) {
        // Follow is stopped before the enabled check, so a rotate always ends browse follow, even
        // when guidance gestures are disabled.
        view.stopPhoneBrowseFollowForGesture("rotate")
        if (!view.phoneGuidanceGesturesEnabled) {
            return
        }
        view.manualRotateGestureActive = true
        view.recordManualCameraActivity()
    }

    override fun onRotate(detector: RotateGestureDetector) {
        if (view.phoneGuidanceGesturesEnabled) {
            view.recordManualCameraActivity()
        }
    }

    override fun onRotateEnd(detector: RotateGestureDetector) {
        // End always clears the flag and settles, even if begin returned early and never set it.
        view.manualRotateGestureActive = false
        view.settleManualCameraActivity()
    }
}
