/*
 * Holds one route congestion span as a start, an end and an integer severity.
 */
package com.velvenix.liveev.navmap

internal data class NavRouteCongestionSpan(val start: Double, val end: Double, val severity: Int)
