/*
 * Pairs a bearing in degrees with a step value, also in degrees.
 */
package com.velvenix.liveev.navmap

internal data class NavArrowScreenBearingFilterResult(
    val bearingDegrees: Double,
    val stepDegrees: Double,
)
