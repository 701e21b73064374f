package com.velvenix.liveev.navmap

/** A scalar sample plus its slope per millisecond. */
data class NavScalarSlopeSample(
    val value: Double,
    val slopePerMs: Double,
)
