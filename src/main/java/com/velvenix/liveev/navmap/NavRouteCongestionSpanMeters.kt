package com.velvenix.liveev.navmap

/** Congestion span measured in meters along the route. */
internal data class NavRouteCongestionSpanMeters(val startMeters: Double, val endMeters: Double, val severity: Int)
