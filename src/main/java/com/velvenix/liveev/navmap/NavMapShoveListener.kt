/*
 * Forwards two-finger shove (tilt) gestures to the view, but only while
 * phoneGuidanceGesturesEnabled is true. Unlike pan, pinch and rotate, a shove never stops browse
 * follow.
 */
package com.velvenix.liveev.navmap

import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

internal class NavMapShoveListener(
    private val view: NavMapLibreView,
) : MapLibreMap.OnShoveListener {
    override fun onShoveBegin(detector: ShoveGestureDetector) {
        if (!view.phoneGuidanceGesturesEnabled) {
            return
        }
        view.manualShoveGestureActive = true
        view.recordManualCameraActivity()
    }

    override fun onShove(detector: ShoveGestureDetector) {
        if (view.phoneGuidanceGesturesEnabled) {
            view.recordManualCameraActivity()
        }
    }

    override fun onShoveEnd(detector: ShoveGestureDetector) {
        // End always clears the flag and settles, even if a disabled begin never set it.
        view.manualShoveGestureActive = false
        view.settleManualCameraActivity()
    }
}
