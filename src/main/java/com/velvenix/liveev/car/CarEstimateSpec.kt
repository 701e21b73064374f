/*
 * A route estimate with a traffic colour. It is template-safe only when remaining seconds are
 * non-negative.
 */
package com.velvenix.liveev.car

internal data class CarEstimateSpec(
    val remainingMeters: Double,
    val remainingSeconds: Long,
    val arrivalAtMs: Long,
    val color: CarTrafficColor,
) {
    val templateSafe: Boolean
        get() = remainingSeconds >= 0
}
