/*
 * Carries viewport edges, a minimum inset, arrow and anchor points, and paired visible and
 * guidance zoom, heading and pitch values.
 */
package com.velvenix.liveev.navmap

/**
 * Construction validates nothing, so edge order and value ranges are unchecked.
 */
data class NavManualCameraRecoveryGeometry(
    val viewportLeft: Double,
    val viewportTop: Double,
    val viewportRight: Double,
    val viewportBottom: Double,
    val minimumSafeInsetPx: Double,
    val arrowX: Double,
    val arrowY: Double,
    val anchorX: Double,
    val anchorY: Double,
    val visibleZoom: Double,
    val guidanceZoom: Double,
    val visibleHeadingDegrees: Double,
    val guidanceHeadingDegrees: Double,
    val visiblePitchDegrees: Double,
    val guidancePitchDegrees: Double,
)
