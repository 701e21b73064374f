/*
 * Immutable value pairing planar position x, y with velocity components.
 */
package com.velvenix.liveev.navmap

internal data class NavPlanarSampleResult(
    val x: Double,
    val y: Double,
    val velocityX: Double,
    val velocityY: Double,
)
