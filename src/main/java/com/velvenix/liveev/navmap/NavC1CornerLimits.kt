package com.velvenix.liveev.navmap

/** Mechanical limits for corner rounding. */
data class NavC1CornerLimits(
    val maximumHalfWindowMs: Double,
    val minimumHalfWindowMs: Double,
    val maximumCut: Double,
    val maximumAcceleration: Double,
    val maximumSpeed: Double,
    val maximumTurnDegrees: Double,
)
