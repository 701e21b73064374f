/*
 * Pairs a corner-rounding status with its planar sample, which may be null.
 */
package com.velvenix.liveev.navmap

data class NavC1CornerEvaluation(
    val status: NavC1CornerStatus,
    val sample: NavC1PlanarSample?,
)
