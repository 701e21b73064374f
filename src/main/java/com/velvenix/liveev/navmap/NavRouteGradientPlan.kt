/*
 * Pairs a route gradient mode with its numeric boundary value.
 */
package com.velvenix.liveev.navmap

data class NavRouteGradientPlan(
    val mode: NavRouteGradientMode,
    val boundary: Double,
)
