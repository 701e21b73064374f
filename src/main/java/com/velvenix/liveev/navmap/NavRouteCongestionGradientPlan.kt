package com.velvenix.liveev.navmap

/** Congestion line gradient: base role and color stops. */
internal data class NavRouteCongestionGradientPlan(val fromRole: NavRouteColorRole, val stops: List<NavRouteCongestionStop>)
