package com.velvenix.liveev.navmap

import kotlin.math.cos
import kotlin.math.pow

/**
 * Contract for the user puck pulse: source/layer ids, filter, colour, period and the pulsing
 * core radius.
 */
internal object NavUserPuckPulseContract {
    const val SOURCE_ID = "browse-markers-src"
    const val LAYER_ID = "user-pulse-circle"
    const val DISC_LAYER_ID = "browse-user-sym"
    const val DISC_ROTATION_ALIGNMENT = "map"
    const val DISC_PITCH_ALIGNMENT = "viewport"
    const val FILTER_KEY = "mid"
    const val FILTER_VALUE = "user"
    const val COLOR_RED = 0x1a
    const val COLOR_GREEN = 0x8c
    const val COLOR_BLUE = 0xff
    /**
     * One pulse lasts 2520 ms.
     */
    const val PERIOD_MS = 840L * 3L
    const val OPACITY_KEY = "op"
    const val SCALE_KEY = "pop"
    const val MIN_RADIUS_DP = 7.4
    const val RADIUS_SPAN_DP = 5.7

    /** Log line naming the GL puck parts and their source. */
    fun witnessLine(sourceId: String): String =
        "[ph] puck mode=gl parts=disc,core,pulse src=$sourceId"

    /** Core radius in dp: eases from MIN_RADIUS_DP up by RADIUS_SPAN_DP and back over one period. */
    fun coreRadiusDp(nowMs: Long): Double {
        // Phase runs from 0 up to but not including 1 over one period. Negative times still land
        // in that range.
        val phase = nowMs.mod(PERIOD_MS).let { if (it < 0L) it + PERIOD_MS else it }.toDouble() /
            PERIOD_MS.toDouble()
        // The cosine maps phase to 0 at both ends and 1 at mid-period, so growth and shrink mirror
        // each other.
        val unit = (1.0 - cos(2.0 * Math.PI * phase)) / 2.0
        // Cubic ease-in-out keeps the range 0..1, so the radius spans 7.4 to 13.1 dp, peaking at
        // 1260 ms.
        val eased = if (unit < 0.5) 4.0 * unit * unit * unit
        else 1.0 - (-2.0 * unit + 2.0).pow(3.0) / 2.0
        return MIN_RADIUS_DP + RADIUS_SPAN_DP * eased
    }
}
