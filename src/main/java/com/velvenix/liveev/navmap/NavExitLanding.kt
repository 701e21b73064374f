/*
 * Checks whether the camera has reached a target. Position and zoom must be close to the target
 * values, while tilt, bearing and every padding entry must be close to zero.
 */
package com.velvenix.liveev.navmap

import kotlin.math.abs

internal object NavExitLanding {
    const val LATLNG_TOLERANCE_DEG = 1e-5
    const val ZOOM_TOLERANCE = 0.05
    const val TILT_TOLERANCE_DEG = 0.25
    const val BEARING_TOLERANCE_DEG = 0.5
    const val PADDING_TOLERANCE_PX = 0.5

    /**
     * Gives the shorter way around the circle, within 0 to 180. Example: 350 and 10 give a raw
     * value of 340, which becomes 20.
     */
    fun angularDistanceDegrees(a: Double, b: Double): Double {
        val raw = abs(a - b) % 360.0
        return if (raw > 180.0) 360.0 - raw else raw
    }

    /**
     * A null padding array passes. An empty array passes too, because all is true on no elements.
     * A bearing of 359.8 passes, being 0.2 from zero.
     */
    fun landed(
        targetLat: Double,
        targetLng: Double,
        targetZoom: Double,
        actualLat: Double,
        actualLng: Double,
        actualZoom: Double,
        actualTilt: Double,
        actualBearing: Double,
        actualPadding: DoubleArray?,
    ): Boolean =
        abs(actualLat - targetLat) <= LATLNG_TOLERANCE_DEG &&
            abs(actualLng - targetLng) <= LATLNG_TOLERANCE_DEG &&
            abs(actualZoom - targetZoom) <= ZOOM_TOLERANCE &&
            abs(actualTilt) <= TILT_TOLERANCE_DEG &&
            angularDistanceDegrees(actualBearing, 0.0) <= BEARING_TOLERANCE_DEG &&
            (actualPadding?.all { abs(it) <= PADDING_TOLERANCE_PX } ?: true)
}
