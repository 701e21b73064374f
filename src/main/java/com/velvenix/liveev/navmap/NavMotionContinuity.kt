package com.velvenix.liveev.navmap

import kotlin.math.sqrt

/**
 * Duration for decaying a finite correction of the given magnitude: at least
 * `minimumDuration`, and long enough for both the speed bound and the acceleration bound.
 * A negative magnitude counts as zero; acceleration and speed are floored at 0.001.
 */
fun navFiniteCorrectionDecayDuration(
    positionMagnitude: Double,
    minimumDuration: Double,
    maximumAcceleration: Double,
    maximumSpeed: Double,
): Double {
    val magnitude = maxOf(0.0, positionMagnitude)
    val acceleration = maxOf(0.001, maximumAcceleration)
    // Magnitude 4, speed 2, acceleration 1.5 gives max(1.5·4/2 = 3, √(24/1.5) = 4) = 4.
    return maxOf(
        minimumDuration,
        maxOf(1.5 * magnitude / maxOf(0.001, maximumSpeed), sqrt(6 * magnitude / acceleration))
    )
}
