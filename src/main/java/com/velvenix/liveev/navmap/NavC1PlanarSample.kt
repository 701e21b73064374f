package com.velvenix.liveev.navmap

/** One planar sample: position, velocity and the window it was computed with. */
data class NavC1PlanarSample(
    val x: Double,
    val y: Double,
    val velocityX: Double,
    val velocityY: Double,
    val halfWindowMs: Double,
    val maximumCut: Double,
    val acceleration: Double,
)
