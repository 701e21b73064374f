package com.velvenix.liveev.car

/**
 * remainingSeconds is in seconds, but arrivalAtMs is epoch milliseconds.
 */
data class CarStepEstimateSpec(
    val remainingSeconds: Long,
    /** Wall-clock arrival (epoch ms). */
    val arrivalAtMs: Long,
)
