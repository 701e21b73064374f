/*
 * Decides whether a finished fitBounds animation should be reported back to the view, and logs the
 * outcome under the fit id, or -1 when there is none.
 */
package com.velvenix.liveev.navmap

import android.util.Log
import org.maplibre.android.maps.MapLibreMap

internal class NavMapFitBoundsCallback(
    private val fitId: Int?,
    private val map: MapLibreMap,
    private val view: NavMapLibreView,
    private val token: Int,
    private val flat: Boolean,
) : MapLibreMap.CancelableCallback {
    /**
     * A cancelled fit is only logged and never reported as completed.
     */
    override fun onCancel() {
        Log.i("LiveEVNavMap", "fitBounds id=${fitId ?: -1} done ok=0")
    }

    override fun onFinish() {
        val pos = map.cameraPosition
        // Every check must pass: the view is not disposed, a fit id exists, and the token still
        // equals view.pendingFitCallbackToken. When flat is set, tilt and bearing must also each
        // be within 0.75 degrees of zero; a tilt of 0.5 passes and 1.0 fails.
        val ok =
            !view.disposed &&
                fitId != null &&
                token == view.pendingFitCallbackToken &&
                (!flat || (kotlin.math.abs(pos.tilt) <= 0.75 &&
                    NavExitLanding.angularDistanceDegrees(pos.bearing, 0.0) <= 0.75))
        Log.i("LiveEVNavMap", "fitBounds id=${fitId ?: -1} done ok=${if (ok) 1 else 0}")
        if (ok) {
            view.reportFitBoundsCompleted(fitId, map)
        }
    }
}
