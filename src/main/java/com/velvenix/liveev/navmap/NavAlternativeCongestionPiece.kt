/*
 * Holds one congested stretch of a route by index, severity and coordinate array.
 */
package com.velvenix.liveev.navmap

internal data class NavAlternativeCongestionPiece(
    val routeIndex: Int,
    val severity: Int,
    val coordinates: DoubleArray,
)
