package com.velvenix.liveev.navmap

/** A `line-gradient` stop: route fraction and color role. */
internal data class NavRouteCongestionStop(val fraction: Double, val role: NavRouteColorRole)
