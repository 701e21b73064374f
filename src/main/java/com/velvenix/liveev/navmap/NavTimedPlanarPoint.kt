package com.velvenix.liveev.navmap

/** Planar point with a timestamp in milliseconds. */
internal data class NavTimedPlanarPoint(
    val atMs: Double,
    val x: Double,
    val y: Double,
)
